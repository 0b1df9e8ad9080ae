/*
 * Mutable holder for one processing job: the source URI, a name and path, a running flag, and the
 * filter, titles and audio clips to apply. setUri and setRunning return the task itself so those
 * two calls can be chained, while the other setters return nothing.
 */
package cn.lanrabex.social.video.beautify.model;

import android.net.Uri;

import cn.lanrabex.social.video.beautify.template.AudioClip;
import cn.lanrabex.social.video.beautify.template.Filter;
import cn.lanrabex.social.video.beautify.template.Tittle;

public class Task {
	
	private Uri uri;
	
	private String name;
	
	private String path;
	
	/**
	 * Volatile so that a change made on one thread is seen by another thread polling isRunning.
	 */
	private volatile boolean running = false;
	
	/**
	 * The filter, titles and audio clip fields all stay null until their setters are called, so
	 * readers must handle null.
	 */
	private Filter filter = null;
	
	private Tittle[] titles = null;
	
	private AudioClip[] audioClips = null;
	
	private AudioClip audioClip = null;

	public Uri getUri() {
		return uri;
	}

	public Task setUri(Uri uri) {
		this.uri = uri;
		return this;
	}

	public boolean isRunning() {
		return running;
	}

	public Task setRunning(boolean running) {
		this.running = running;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Tittle[] getTitles() {
		return titles;
	}

	public void setTitles(Tittle[] titles) {
		this.titles = titles;
	}

	public AudioClip[] getAudioClips() {
		return audioClips;
	}

	public void setAudioClips(AudioClip[] audioClips) {
		this.audioClips = audioClips;
	}

	public AudioClip getAudioClip() {
		return audioClip;
	}

	public void setAudioClip(AudioClip audioClip) {
		this.audioClip = audioClip;
	}
	

}
