/*
 * Holds an immutable playlist and the two builders that make it: one reads the binary file format,
 * the other fills tracks from parallel string arrays. Both share one state machine, going from
 * PENDING to RUNNING and then to FINISHED, FAILED or CANCELLED, checked between tracks so a cancel
 * stops at a track boundary. save writes fields in exactly the order load reads them.
 */
package com.jalvaro.laguran;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it in the app's files,
 * and PlaylistExpander makes one from a header and the string arrays of its tracks.
 */
public class Playlist {
	public final String id;
	public final String title;
	public final String description;
	public final String author;
	public final String version;
	public final String language;
	public final List<PlaylistItem> items;

	/**
	 * Takes what the loader read or the expander made. The context and the flag are not used.
	 */
	Playlist(PlaylistLoader loader, Context context, byte flag) {
		this.id = loader.id;
		this.title = loader.title;
		this.description = loader.description;
		this.author = loader.author;
		this.version = loader.version;
		this.language = loader.language;
		// Copied and wrapped, so later changes to the loader's list don't reach the playlist and
		// the playlist's own list can't be changed.
		this.items = Collections.unmodifiableList(new ArrayList<>(loader.items));
	}

	/**
	 * Reads a playlist file, or writes one with the save time as its timestamp. The file holds the
	 * timestamp, the header and the count of tracks, then each track's file, title, description
	 * and track type.
	 */
	static class PlaylistLoader {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set on another thread is seen by the running loop.
		 */
		volatile State state = State.PENDING;
		long timestamp;
		String id = "";
		String title = "";
		String description = "";
		String author = "";
		String version = "";
		String language = "";
		final List<PlaylistItem> items = new ArrayList<>();

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.id = playlist.id;
			this.title = playlist.title;
			this.description = playlist.description;
			this.author = playlist.author;
			this.version = playlist.version;
			this.language = playlist.language;
			this.items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		/**
		 * Reads fileName from the app's files, stopping between tracks when cancelled.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		void load(Context context, String fileName) throws IOException {
			// Only a fresh loader moves to RUNNING; a cancelled one stays cancelled, reads the
			// header and reads no tracks.
			if (this.state == State.PENDING) this.state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				this.timestamp = in.readLong();
				this.id = in.readUTF();
				this.title = in.readUTF();
				this.description = in.readUTF();
				this.author = in.readUTF();
				this.version = in.readUTF();
				this.language = in.readUTF();
				// Tracks are appended, so loading twice into one loader doubles them. Arguments
				// evaluate left to right, giving file, title, description and track type in the
				// order save wrote them.
				for (int count = in.readInt(); count > 0 && !this.isCancelled(); count--) {
					this.items.add(new PlaylistItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			}
			catch (IOException ex) {
				// A cancel that raced with the failure wins, so the state reads CANCELLED.
				if (!this.isCancelled()) this.state = State.FAILED;
				throw ex;
			}
			if (!this.isCancelled()) this.state = State.FINISHED;
		}

		void save(DataOutputStream out) throws IOException {
			// Every save stamps the current time and replaces any loaded timestamp. The stream is
			// neither flushed nor closed here; that is left to the caller.
			this.timestamp = System.currentTimeMillis();
			out.writeLong(this.timestamp);
			for (String value : new String[] { this.id, this.title, this.description, this.author, this.version, this.language }) {
				writeString(out, value);
			}
			out.writeInt(this.items.size());
			for (PlaylistItem item : this.items) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// Null becomes empty and reads back as an empty string; writeUTF throws for text over
			// 65535 encoded bytes.
			out.writeUTF(value == null ? "" : value);
		}
	}

	/**
	 * Makes a playlist from a header and one track per entry of the files array.
	 */
	static class PlaylistExpander extends PlaylistLoader {

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		void cancel() {
			this.state = State.CANCELLED;
		}

		/**
		 * Adds one track per file, with the entries of the other arrays at the same index (empty
		 * where an array is shorter), and stops when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (this.state == State.PENDING) this.state = State.RUNNING;
			// Three files with two titles give a third track with an empty title; titles past
			// files.length are ignored.
			for (int i = 0; i < files.length && !this.isCancelled(); i++) {
				this.items.add(new PlaylistItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}
			if (!this.isCancelled()) this.state = State.FINISHED;
			return this;
		}

		/**
		 * Can be called before expand, giving a header with no tracks, as Audio505333 does.
		 */
		Playlist build() {
			return new Playlist(this, null, (byte) 0);
		}

		private static String entry(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}
	}
}
