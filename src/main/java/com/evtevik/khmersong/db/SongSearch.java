/*
 * Holds one row of the song_search table with the same fields as the song entity and passes it
 * across components as a Parcelable. writeToParcel emits id, singer name, title, photo, cover,
 * url, playing byte, love byte and song id. The Parcel constructor reads them back in that same
 * sequence. The file path, download flag and unlove count are table columns only, so a parceled
 * copy carries them as null or zero.
 */
package com.evtevik.khmersong.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name = "song_search")
public class SongSearch implements Parcelable {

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
	 * love has no column, but it is still written and read as one parcel byte. It survives a
	 * parcel round trip but is not stored in the table.
	 */
	@Ignore
	boolean love = false;
	
	@Column(name= "isDownloaded")
	int isDownloaded;
	
	@Column(name="unlove")
	int unlove;	
	
	public int getUnlove() {
		return unlove;
	}

	public void setUnlove(int unlove) {
		this.unlove = unlove;
	}

	
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
	
	public int getIsDownloaded() {
		return isDownloaded;
	}

	public void setIsDownloaded(int isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	public long getSongId() {
		return songId;
	}

	/**
	 * Two setSongId overloads exist. An int argument resolves here and is widened, and a long
	 * argument resolves to the overload further down.
	 */
	public void setSongId(int songId) {
		this.songId = songId;
	}

	public SongSearch() {
		
	}

	public SongSearch(Parcel source){
	    // A null class loader is enough here because the value is a Long, which readValue restores
	    // without a loader.
	    id = (Long) source.readValue(null);
	    singerName = source.readString();
	    title = source.readString();
	    singerPhoto = source.readString();
	    cover = source.readString();
	    url = source.readString();
	    playing = source.readByte() > 0;
	    love = source.readByte() > 0;
	    songId = source.readLong();
	    
	}

	
	
	public void setSongId(long songId) {
		this.songId = songId;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}
	
	public boolean getLove() {
		return love;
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

		dest.writeByte((byte) (love ? 1 : 0) );
		
		dest.writeLong(songId);
		
	}

	
    /**
     * The parcel framework uses CREATOR to rebuild instances: createFromParcel builds each item
     * and newArray sizes arrays of them.
     */
    public static final Parcelable.Creator<SongSearch> CREATOR = new Parcelable.Creator<SongSearch>() {
        public SongSearch createFromParcel(Parcel in) {
            return new SongSearch(in);
        }

        public SongSearch[] newArray(int size) {
            return new SongSearch[size];
        }
    };	
	
	public String getSignerName() {
		return singerName;
	}
	public void setSignerName(String signerName) {
		this.singerName = signerName;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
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
	public void setUrl(String url_) {
		this.url = url_;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	
		
}
