/*
 * Declares the plot module binding on top of image processing, setting per-platform link or
 * preload names and adding no parser mappings.
 */
package org.bytedeco.javacpp.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(inherit = {opencv_imgproc.class}, value = {
@Platform(include="opencv2/plot.hpp", link="opencv_plot@.3.4"),
@Platform(value = "ios", preload = "libopencv_plot"),
@Platform(value = "windows", link = "opencv_plot342")
}, target = "org.bytedeco.javacpp.opencv_plot")
public class opencv_plot
implements InfoMapper {
	@Override
	public void map(InfoMap infoMap) {
	}
}
