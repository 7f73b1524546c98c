package com.obtazo.nemo.facebook;

import com.facebook.model.GraphObject;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in Facebook user, read from the Graph "me" object. The nested "picture" object is
 * skipped when mapping; its URL is set separately.
 */
@JsonIgnoreProperties({ "picture" })
public class FacebookUser {

	@JsonProperty
	private String id;
	@JsonProperty
	private String name;
	@JsonProperty
	private String gender;
	@JsonProperty
	private String birthday;
	@JsonProperty
	private String locale;
	private String pictureUrl;

	public FacebookUser() {
	}

	public FacebookUser(GraphObject graphObject) {
		this.id = (String) graphObject.getProperty("id");
		this.name = (String) graphObject.getProperty("name");
		this.gender = (String) graphObject.getProperty("gender");
		this.birthday = (String) graphObject.getProperty("birthday");
		this.locale = (String) graphObject.getProperty("locale");
	}

	public String getId() {
		return id;
	}

	/**
	 * The Facebook user id, the same as getId().
	 */
	public String getFbuid() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getLocale() {
		return locale;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
}
