package com.dalvetec.infinitestudio.image;

/**
 * An image listed in a gallery: where its full image and its thumbnail are.
 */
public class ImageBean {

	private String imageUrl;
	private String thumbUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	/** True when the image is a file on this device rather than an address on the web. */
	public boolean isLocal() {
		return imageUrl != null && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://");
	}

}
