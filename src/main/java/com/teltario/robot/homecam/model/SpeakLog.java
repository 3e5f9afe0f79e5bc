/*
 * Plain holder for one speak-out log row. DbAsyncQueryHandler fills only the message when loading
 * messages, and only the timestamp when trimming old logs.
 */
package com.teltario.robot.homecam.model;

public class SpeakLog {
	private String timestamp;
	private String message;
	
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

}
