package com.zentaro.ui.glide;

public class ResourceModel {

	private Object key;
	private String uri;
	private String path;
	private boolean uriCall = false;
	private boolean isUpdated = false;

	/**
	 * Mandatory parameters
	 * @param key
	 */
	public ResourceModel(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public String getUri() {
		return uri;
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public boolean isUriCall() {
		return uriCall;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param isUpdated the updated flag to set
	 */
	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @param uriCall the uriCall to set
	 */
	public void setUriCall(boolean uriCall) {
		this.uriCall = uriCall;
	}
}
