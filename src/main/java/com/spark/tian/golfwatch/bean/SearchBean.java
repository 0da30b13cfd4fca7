/*
 * Holds the fields of one course as strings: the name, city and distance shown in a list row, and
 * an id kept for later requests.
 */
package com.spark.tian.golfwatch.bean;

/**
 * One course of the search reply.
 */
public class SearchBean {

	/**
	 * The distance is kept as text, so a list row shows it exactly as given, with no unit added.
	 */
	private String distance;
	private String city;
	private String id;
	private String name;

	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
