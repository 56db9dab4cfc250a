/*
 * Holds the fields of an agreement attached to an Order: id, version, category, two links and a
 * date, all kept as plain strings. Each setter returns this, so values can be chained in one
 * expression, as in new OrderAgreement().setId(a).setVersion(b).
 */
package com.lanvebex.i3dx.appsmodel.model.bean;

public class OrderAgreement {
	private String id;
	private String version;
	private String category;
	private String url;
	private String downloadUrl;
	private String date;
	
	public String getId() {
		return id;
	}
	public OrderAgreement setId(String id) {
		this.id = id;
		return this;
	}
	public String getVersion() {
		return version;
	}
	public OrderAgreement setVersion(String version) {
		this.version = version;
		return this;
	}
	public String getCategory() {
		return category;
	}
	public OrderAgreement setCategory(String category) {
		this.category = category;
		return this;
	}
	public String getUrl() {
		return url;
	}
	public OrderAgreement setUrl(String arg) {
		this.url = arg;
		return this;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public OrderAgreement setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
		return this;
	}
	public String getDate() {
		return date;
	}
	public OrderAgreement setDate(String date) {
		this.date = date;
		return this;
	}
}
