/*
 * Gson envelope for a backend reply, holding a success flag, a type string, an optional error
 * object and a data payload, all read-only after parsing.
 */
package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GsonResult<T> {
	
	@SerializedName("status")
	@Expose
	private boolean status;
	
	@SerializedName("type")
	@Expose
	private String type;

	@SerializedName("error")
	@Expose
	private GsonError error;

	/**
	 * Declared as Object, so Gson fills it with generic maps, lists or primitives, and callers
	 * convert it themselves.
	 */
	@SerializedName("data")
	@Expose
	private Object data;

	
	public boolean getStatus() {
		return status;
	}
	
	public String getType() {
		return type;
	}
	
	public GsonError getError() {
		return error;
	}
	
	public Object getData() {
		return data;
	}
}
