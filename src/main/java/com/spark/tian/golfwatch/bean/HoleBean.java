/*
 * Plain data holder for one hole: its number, a unit string, the green depth, and latitude and
 * longitude pairs for the green centre, tee and hole. Getters and setters copy values with no
 * checks, and toString prints every field for logging.
 */
package com.spark.tian.golfwatch.bean;

/**
 * Holeinfo bean
 */
public class HoleBean {

	//整型洞
	private int holeNum;
	//距离单位
	private String Unit;
	//果岭中心纬度
	private double greenLat;
	//果岭中心经度
	private double greenLong;
	//果岭纵深
	private double greenDepth;
	//开球(发球台)纬度
	private double teeLat;
	//开球(发球台)经度
	private double teeLong;
	//球洞纬度
	private double holeLat;
	//球洞经度
	private double holeLong;
	
	public int getHoleNum() {
		return holeNum;
	}
	public void setHoleNum(int holeNum) {
		this.holeNum = holeNum;
	}
	public String getUnit() {
		return Unit;
	}
	public void setUnit(String unit) {
		Unit = unit;
	}
	/**
	 * Unset coordinate fields read as 0.0 and an unset Unit reads as null, so a bean whose setters
	 * were never called reports 0.0, 0.0 positions.
	 */
	public double getGreenLat() {
		return greenLat;
	}
	public void setGreenLat(double greenLat) {
		this.greenLat = greenLat;
	}
	public double getGreenLong() {
		return greenLong;
	}
	public void setGreenLong(double greenLong) {
		this.greenLong = greenLong;
	}
	public double getGreenDepth() {
		return greenDepth;
	}
	public void setGreenDepth(double greenDepth) {
		this.greenDepth = greenDepth;
	}
	public double getTeeLat() {
		return teeLat;
	}
	public void setTeeLat(double teeLat) {
		this.teeLat = teeLat;
	}
	public double getTeeLong() {
		return teeLong;
	}
	public void setTeeLong(double teeLong) {
		this.teeLong = teeLong;
	}
	public double getHoleLat() {
		return holeLat;
	}
	public void setHoleLat(double holeLat) {
		this.holeLat = holeLat;
	}
	public double getHoleLong() {
		return holeLong;
	}
	public void setHoleLong(double holeLong) {
		this.holeLong = holeLong;
	}
	
	@Override
	public String toString() {
		// Lists fields in declaration order with Java's default double formatting, for example
		// greenLat=31.2 rather than a rounded or unit-converted value.
		return "HoleBean [holeNum=" + holeNum + ", Unit=" + Unit + ", greenLat=" + greenLat + ", greenLong="
				+ greenLong + ", greenDepth=" + greenDepth + ", teeLat=" + teeLat + ", teeLong=" + teeLong
				+ ", holeLat=" + holeLat + ", holeLong=" + holeLong + "]";
	}
	
}
