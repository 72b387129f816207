/*
 * Holds one singer row mapped to the singer table, with plain accessors except the name getter,
 * which swaps in a fixed placeholder label for blank or dash names.
 */
package com.evtevik.khmersong.db;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "singer")
public class Singer {

	@Column(name="id")
	Long id;
	
	@Column(name="singer_id")
	String singerId;
	
	@Column(name="singer_name")
	String singerName;

	@Column(name="image_profile")
	String imageProfile;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getSingerId() {
		return singerId;
	}
	public void setSingerId(String singerId) {
		this.singerId = singerId;
	}
	/**
	 * Returns the placeholder when the stored name is empty or equals "---" in any letter case. It
	 * calls methods on the stored name, so a name must be set before this is used.
	 */
	public String getSingerName() {
		if(!(singerName.equalsIgnoreCase("---") || singerName.length() == 0 )){
			return singerName;
		}else{
			return "គ្មានឈ្មោះ";
		}
	}
	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}
	public String getImageProfile() {
		return imageProfile;
	}
	public void setImageProfile(String imageProfile) {
		this.imageProfile = imageProfile;
	}
}
