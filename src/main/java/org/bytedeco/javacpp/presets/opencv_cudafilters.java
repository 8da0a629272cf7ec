/*
 * Declares the binding for OpenCV's CUDA filter module, inheriting both image-processing and
 * CUDA-arithmetic settings, with per-platform link names, a GPU artifact suffix and no extra
 * mappings.
 */
package org.bytedeco.javacpp.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(inherit = {opencv_imgproc.class, opencv_cudaarithm.class}, value = {
@Platform(include="<opencv2/cudafilters.hpp>", link={"opencv_cudafilters@.3.4"}, extension = "-gpu") ,
@Platform(value="windows", link="opencv_cudafilters342", extension="-gpu") 
}, target="org.bytedeco.javacpp.opencv_cudafilters")
public class opencv_cudafilters implements InfoMapper {

	// Adds no mappings; both inherited presets supply the parser's type and symbol rules.
	@Override
	public void map(InfoMap infoMap) {
		
 }
}
