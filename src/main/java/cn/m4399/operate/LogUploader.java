package cn.m4399.operate;

/**
 * Uploads one log, described as JSON {"type", "error": path}; true when it was taken.
 */
public interface LogUploader {
	boolean upload(String json);
}
