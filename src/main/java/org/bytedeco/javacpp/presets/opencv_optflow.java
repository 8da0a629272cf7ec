/*
 * Declares the optical-flow binding over two headers, inheriting the calib3d, ximgproc and video
 * presets, with library preloading on iOS and a separate Windows link name; it adds no custom
 * parser mappings.
 */
package org.bytedeco.javacpp.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(inherit = {opencv_calib3d.class, opencv_ximgproc.class, opencv_video.class}, value = {
    @Platform(include = {"<opencv2/optflow.hpp>","<opencv2/optflow/motempl.hpp>"}, link = "opencv_optflow@.3.4"),
    @Platform(value = "ios", preload = "libopencv_optflow"),
    @Platform(value = "windows", link = "opencv_optflow342")
}, target = "org.bytedeco.javacpp.opencv_optflow")
public class opencv_optflow
implements InfoMapper
{
    
    // Left without entries, so generation relies on rules from the three inherited presets.
    @Override
    public void map(InfoMap infoMap) {
    }
}
