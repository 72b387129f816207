/*
 * Gson target for the song endpoints: code holds the server's status code, and data holds the list
 * of song records, each a flat object of song, album, production and person fields. Gson maps JSON
 * keys to fields by name, so renaming a field stops that key from being parsed.
 */
package com.evtevik.khmersong.server;

import java.util.List;

public class Response {
	
	/**
	 * Status code from the server; it stays 0 when the key is absent from the JSON.
	 */
	int code;
	/**
	 * Null when the JSON has no data key, so callers must check it before iterating.
	 */
	List<Song> data;
	
	public int getCode() {
		return code;
	}
	/**
	 * The setters let a Response be built or adjusted in code, while Gson fills the fields
	 * directly.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public List<Song> getData() {
		return data;
	}

	public void setData(List<Song> data) {
		this.data = data;
	}

	/**
	 * Inner, non-static class; ApiCallListner.onLoadFinishWithRawData passes lists of this type,
	 * which is distinct from the db Song type.
	 */
	public class Song{
		/**
		 * Declared as long, so ids above the int range still parse.
		 */
		long song_id;
		String song_title;
		/**
		 * Counters default to 0 when their keys are absent from the JSON.
		 */
		int song_most_play;
		int song_most_favorit;
		int song_most_download;
		/**
		 * Duration is kept as text exactly as sent and is not parsed.
		 */
		String song_duration;
		/**
		 * Numeric ids default to 0 when the key is missing, which cannot be told apart from a real
		 * id of 0.
		 */
		int song_category_id;
		int song_writer_id;
		int song_album_id;
		int production_id;
		int genre_id;
		/**
		 * URLs and image paths are stored as strings, with no validation here.
		 */
		String song_url;
		String thumbnail;
		/**
		 * The sw_ fields are plain strings as received, dates included, in whatever format the
		 * server sends.
		 */
		String sw_name;
		String sw_place_of_birth;
		String sw_date_of_birth;
		String sw_gender;
		String category;
		String country;
		String vol;
		String release_date;
		String album_cover;
		String production_name;
		String owner_name;
		String singer_name;
		String image_profile;
		/**
		 * created_date likewise stays as text.
		 */
		String created_date;

		public String getImage_profile() {
			return image_profile;
		}
		public void setImage_profile(String image_profile) {
			this.image_profile = image_profile;
		}
		/**
		 * Accessors return the fields as stored; strings may be null when the server omits them.
		 */
		public long getSong_id() {
			return song_id;
		}
		public void setSong_id(long song_id) {
			this.song_id = song_id;
		}
		public String getSong_title() {
			return song_title;
		}
		public void setSong_title(String song_title) {
			this.song_title = song_title;
		}
		public int getSong_most_play() {
			return song_most_play;
		}
		public void setSong_most_play(int song_most_play) {
			this.song_most_play = song_most_play;
		}
		public int getSong_most_favorit() {
			return song_most_favorit;
		}
		public void setSong_most_favorit(int song_most_favorit) {
			this.song_most_favorit = song_most_favorit;
		}
		public int getSong_most_download() {
			return song_most_download;
		}
		public void setSong_most_download(int song_most_download) {
			this.song_most_download = song_most_download;
		}
		public String getSong_duration() {
			return song_duration;
		}
		public void setSong_duration(String song_duration) {
			this.song_duration = song_duration;
		}
		public int getSong_category_id() {
			return song_category_id;
		}
		public void setSong_category_id(int song_category_id) {
			this.song_category_id = song_category_id;
		}
		public int getSong_writer_id() {
			return song_writer_id;
		}
		public void setSong_writer_id(int song_writer_id) {
			this.song_writer_id = song_writer_id;
		}
		public int getSong_album_id() {
			return song_album_id;
		}
		public void setSong_album_id(int song_album_id) {
			this.song_album_id = song_album_id;
		}
		public int getProduction_id() {
			return production_id;
		}
		public void setProduction_id(int production_id) {
			this.production_id = production_id;
		}
		public int getGenre_id() {
			return genre_id;
		}
		public void setGenre_id(int genre_id) {
			this.genre_id = genre_id;
		}
		public String getSong_url() {
			return song_url;
		}
		public void setSong_url(String song_url) {
			this.song_url = song_url;
		}
		public String getThumbnail() {
			return thumbnail;
		}
		public void setThumbnail(String thumbnail) {
			this.thumbnail = thumbnail;
		}
		public String getSw_name() {
			return sw_name;
		}
		public void setSw_name(String sw_name) {
			this.sw_name = sw_name;
		}
		public String getSw_place_of_birth() {
			return sw_place_of_birth;
		}
		public void setSw_place_of_birth(String sw_place_of_birth) {
			this.sw_place_of_birth = sw_place_of_birth;
		}
		public String getSw_date_of_birth() {
			return sw_date_of_birth;
		}
		public void setSw_date_of_birth(String sw_date_of_birth) {
			this.sw_date_of_birth = sw_date_of_birth;
		}
		public String getSw_gender() {
			return sw_gender;
		}
		public void setSw_gender(String sw_gender) {
			this.sw_gender = sw_gender;
		}
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		public String getVol() {
			return vol;
		}
		public void setVol(String vol) {
			this.vol = vol;
		}
		public String getRelease_date() {
			return release_date;
		}
		public void setRelease_date(String release_date) {
			this.release_date = release_date;
		}
		public String getAlbum_cover() {
			return album_cover;
		}
		public void setAlbum_cover(String album_cover) {
			this.album_cover = album_cover;
		}
		public String getProduction_name() {
			return production_name;
		}
		public void setProduction_name(String production_name) {
			this.production_name = production_name;
		}
		public String getCreated_date() {
			return created_date;
		}
		public void setCreated_date(String created_date) {
			this.created_date = created_date;
		}
		public String getOwner_name() {
			return owner_name;
		}
		public void setOwner_name(String owner_name) {
			this.owner_name = owner_name;
		}
		public String getSinger_name() {
			return singer_name;
		}
		public void setSinger_name(String singer_name) {
			this.singer_name = singer_name;
		}
	}
}
