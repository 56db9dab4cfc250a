package com.lanvebex.i3dx.requester.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cookie store backed by a Java-serialized BasicCookieStore kept in a file. Every read reloads
 * the file and every change rewrites it, so the file holds the current state. Save errors are
 * logged, not thrown.
 */
public class FileCookieStore implements CookieStore {

	private static final Logger logger = LoggerFactory.getLogger(FileCookieStore.class);

	private final File file;
	private BasicCookieStore store;

	/**
	 * A load failure here is logged rather than thrown.
	 */
	public FileCookieStore(String file) throws IOException, ClassNotFoundException {
		this.file = new File(file);
		try {
			load();
		} catch (IOException | ClassNotFoundException e) {
			logger.error("Cannot load cookies from file " + file, e);
			this.store = new BasicCookieStore();
		}
	}

	/**
	 * Save cookies to file
	 * 
	 * @throws IOException
	 */
	private synchronized void save() throws IOException {
		FileOutputStream fileOut = new FileOutputStream(this.file);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(this.store);
		out.flush();
		out.close();
		fileOut.close();
	}

	/**
	 * Load cookies from file
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private synchronized void load() throws IOException, ClassNotFoundException {
		// A missing or unreadable file starts an empty store instead of failing.
		if (this.file.canRead()) {
			FileInputStream fileIn = new FileInputStream(this.file);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			this.store = (BasicCookieStore) in.readObject();
			in.close();
			fileIn.close();

			if (this.store == null) {
				this.store = new BasicCookieStore();
			}
		} else {
			this.store = new BasicCookieStore();
		}
	}

	/**
	 * Cleans out stored cookies
	 */
	public synchronized void clear() {
		// The file is deleted so that the next load starts empty. Clearing memory alone would be
		// undone by the reload in getCookies.
		this.store.clear();
		this.file.delete();
	}

	/**
	 * Removes stored cookies whose expiration date is prior to specified date,
	 * and saves the store to file when some were removed.
	 * 
	 * @param date date to match against expiry property of stored cookies
	 * @return true if some cookies were removed
	 */
	public synchronized boolean clearExpired(Date date) {
		boolean clearedExpired = false;

		clearedExpired = this.store.clearExpired(date);

		// The file is rewritten only when something was actually removed.
		if (clearedExpired) {
			try {
				save();
			} catch (IOException e) {
				logger.error("Cannot save cookies to file " + this.file, e);
			}
		}

		return clearedExpired;
	}

	/**
	 * Gets known stored cookies
	 */
	@Override
	public synchronized List<Cookie> getCookies() {
		// Reloading here picks up cookies written to the same file by other FileCookieStore
		// instances.
		try {
			load();
		} catch (IOException | ClassNotFoundException e) {
			logger.error("Cannot load cookies from file " + this.file, e);
		}

		return this.store.getCookies();
	}

	/**
	 * Adds an array of cookies and saves the store to file
	 *  
	 * @param cookies
	 */
	public synchronized void addCookies(Cookie[] cookies) {
		this.store.addCookies(cookies);
		try {
			save();
		} catch (IOException e) {
			logger.error("Cannot save cookies to file " + this.file, e);
		}
	}

	/**
	 * Adds a cookie and saves the store to file
	 *
	 * @param cookie
	 */
	public synchronized void addCookie(Cookie cookie) {
		this.store.addCookie(cookie);
		try {
			save();
		} catch (IOException e) {
			logger.error("Cannot save cookies to file " + this.file, e);
		}
	}
}
