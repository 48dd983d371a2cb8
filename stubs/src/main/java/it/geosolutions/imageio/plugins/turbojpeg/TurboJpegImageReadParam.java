package it.geosolutions.imageio.plugins.turbojpeg;

import javax.imageio.ImageReadParam;

/**
 * Stand-in for the read parameters of the TurboJPEG image reader plugin
 * (it.geosolutions.imageio.plugins.turbojpeg), which no package registry here serves. The image
 * readers installed here never hand out this type; the class lets the image loader's check for
 * it compile and run.
 */
public class TurboJpegImageReadParam extends ImageReadParam {

	private boolean applyColorProfile = true;

	/** Whether the reader converts the pixels with the embedded color profile. */
	public void setApplyColorProfile(boolean applyColorProfile) {
		this.applyColorProfile = applyColorProfile;
	}

	public boolean isApplyColorProfile() {
		return applyColorProfile;
	}
}
