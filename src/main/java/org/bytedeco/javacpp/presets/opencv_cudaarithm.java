/*
 * Declares the native binding for OpenCV's CUDA arithmetic module: it pulls in the core settings,
 * links the shared library, adds a GPU artifact suffix and adds no parser mappings.
 */
package org.bytedeco.javacpp.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(inherit = opencv_core.class, value = {
@Platform(include="<opencv2/cudaarithm.hpp>", link={"opencv_cudaarithm@.3.4"}, extension = "-gpu") ,
@Platform(value="windows", link="opencv_cudaarithm342", extension="-gpu") 
}, target="org.bytedeco.javacpp.opencv_cudaarithm")
public class opencv_cudaarithm implements InfoMapper {

	// No entries are added, so the parser's default handling from the inherited core settings
	// applies to every header symbol.
	@Override
	public void map(InfoMap infoMap) {

 }
}
