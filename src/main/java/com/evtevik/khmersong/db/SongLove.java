/*
 * Holds one favourite-song row mapped to the song_love table, with the same columns as the song
 * entity, and passes it between components as a Parcelable. The parcel carries id, singer name,
 * title, photo, cover, url, playing flag and song id, in that order on both sides. The love flag,
 * file path, download flag and unlove count are left out, so a rebuilt copy has love false and the
 * other three at null or zero.
 */
package com.evtevik.khmersong.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name = "song_love")
public class SongLove implements Parcelable {

	@Column(name="id")
	Long id;
	
	@Column(name="title")
	String title;
	
	@Column(name="singer_name")
	String singerName;
	
	@Column(name="singer_thumbnail")
	String singerPhoto;
	
	@Column(name="cover")
	String cover;
	
	@Column(name="url")
	String url;

	@Ignore
	boolean playing;
	
	@Column(name="song_id")
	long songId;
	
	@Column(name="file")
	String file;
	
	/**
	 * love has no column and no parcel slot, so it lives only in this object. A copy rebuilt from
	 * a parcel always starts at false.
	 */
	@Ignore
	boolean love = false;
	
	@Column(name = "isDownloaded")
	int isDownloaded;
	
	@Column(name="unlove")
	int unlove;	

	public int getUnlove() {
		return unlove;
	}

	public void setUnlove(int unlove) {
		this.unlove = unlove;
	}

	public int getIsDownloaded() {
		return isDownloaded;
	}

	public void setIsDownloaded(int isDownloaded) {
		this.isDownloaded = isDownloaded;
	}


	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public long getSongId() {
		return songId;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public SongLove() {
		
	}

	public SongLove(Parcel source){
	    id = (Long) source.readValue(null);
	    singerName = source.readString();
	    title = source.readString();
	    singerPhoto = source.readString();
	    cover = source.readString();
	    url = source.readString();
	    // Only one flag byte follows the url here, unlike the song entity. This order must match
	    // writeToParcel exactly, or songId would be read from the wrong bytes.
	    playing = source.readByte() > 0;
	    songId = source.readLong();
	}

	
	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(singerName);
		dest.writeString(title);
		dest.writeString(singerPhoto);
		dest.writeString(cover);
		dest.writeString(url);
		dest.writeByte( (byte) (playing ? 1 : 0));
        dest.writeLong(songId);
	}

	
    public static final Parcelable.Creator<SongLove> CREATOR = new Parcelable.Creator<SongLove>() {
        public SongLove createFromParcel(Parcel in) {
            return new SongLove(in);
        }

        public SongLove[] newArray(int size) {
            return new SongLove[size];
        }
    };	
	
	public String getSignerName() {
		return singerName;
	}
	public void setSignerName(String signerName) {
		this.singerName = signerName;
	}
	/**
	 * Returns the boxed id unchanged, so callers can receive null.
	 */
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSingerName() {
		return singerName;
	}
	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}
	public String getSingerPhoto() {
		return singerPhoto;
	}
	public void setSingerPhoto(String singerPhoto) {
		this.singerPhoto = singerPhoto;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getUrl() {
		return url;
	}

	/**
	 * Percent-encodes only spaces before storing, so "my song.mp3" becomes "my%20song.mp3" and
	 * other characters pass unchanged. A null argument throws NullPointerException from replace.
	 */
	public void setUrl(String urlTemp) {
		this.url = urlTemp.replace(" ", "%20");
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	
		
}
