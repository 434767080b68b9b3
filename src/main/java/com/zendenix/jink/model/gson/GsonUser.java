/*
 * Gson-mapped user record returned by the backend: each exposed field is filled from the JSON key
 * named in its SerializedName annotation, and getters give read-only access. The avatar arrives as
 * a nested object whose URL is read through getAvatarUrl. The two timestamp getters parse UTC
 * strings with millisecond precision on each call and fall back to the current time when the text
 * does not match.
 */
package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GsonUser {
    @SerializedName("objectId")
    @Expose
	private String objectId;
    
    @SerializedName("id")
    @Expose
	private String id;
    
	@SerializedName("locale")
	@Expose
	private String locale;
	
	@SerializedName("name")
	@Expose
	private String name;
    
	@SerializedName("os")
	@Expose
	private String os;
      
	@SerializedName("phone")
	@Expose
	private String phone;

    @SerializedName("avatar")
	@Expose
	private Avatar avatar;
    
	/**
	 * Nested JSON object that carries only the avatar URL; the outer class reads its private field
	 * directly.
	 */
	public static class Avatar{
		@SerializedName("url")
		@Expose
		private String url;
	}
    
	@SerializedName("majorId")
	@Expose
	private int majorId;
    
	@SerializedName("minorId")
	@Expose
	private int minorId;

	@SerializedName("version")
	@Expose
	private String version;

	@SerializedName("verifyCode")
	@Expose
	private int verifyCode;
	 
	@SerializedName("signupAt")
	@Expose
	private String signupAt;

	@SerializedName("token")
	@Expose
	private String token;
    
	@SerializedName("active")
	@Expose
	private boolean active;
	
	@SerializedName("installation")
	@Expose
	private boolean installation;


	@SerializedName("created_at")
	@Expose
	private String created_at;

	@SerializedName("updated_at")
	@Expose
	private String updated_at;
	
	public String getId() {
		return id;
	}
	
	public boolean getActive() {
		return active;
	}


	/**
	 * Requires the parsed JSON to have included an avatar object, because avatar stays null
	 * otherwise and reading url from it throws NullPointerException.
	 */
	public String getAvatarUrl() {
		return avatar.url;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public int getMajorld() {
		return majorId;
	}

	public int getMinorld() {
		return minorId;
	}
	
	public int getVerifyCode() {
		return verifyCode;
	}
	
	public String getSignupAt() {
		return signupAt;
	}
	
	public String getToken() {
		return token;
	}

    public String getLocale() {
        return locale;
    }

    public String getOs() {
        return os;
    }

    public boolean getInstallation() {
        return installation;
    }

    /**
     * Each call builds its own formatter, so no SimpleDateFormat instance is shared between
     * threads; the trailing Z is matched as a literal, and the UTC time zone makes the clock
     * fields read as UTC.
     */
    public Date getCreatedAt() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date createdAt;

        try {
            // Text that does not match the pattern exactly, for example text without the dot and
            // three millisecond digits, raises ParseException.
            createdAt = sdf.parse(created_at);
        } catch (ParseException e) {
            // Because the fallback is the current time, callers cannot tell a failed parse from a
            // stored timestamp of now.
            createdAt = new Date();
        }

        return createdAt;
    }

    /**
     * Uses the same parsing and fallback as getCreatedAt, applied to updated_at;
     * OnboardingPinFragment stores the result's epoch milliseconds as the token update time.
     */
    public Date getUpdatedAt() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date updatedAt;

        try {
            updatedAt = sdf.parse(updated_at);
        } catch (ParseException e) {
            updatedAt = new Date();
        }

        return updatedAt;
    }
	
	public String getObjectId() {
		return objectId;
	}

    public String getVersion() {
        return version;
    }
}
