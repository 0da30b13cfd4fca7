/*
 * Estimates how far a position is, in meters, from a hole's line of play. It measures the distance
 * to two segments, green to hole and tee to hole, and keeps the smaller. Each segment distance
 * compares the distances to both endpoints with a perpendicular distance to a straight line fitted
 * through the endpoints in raw latitude and longitude degrees. Only the foot point on that line is
 * converted back to meters.
 */
package com.spark.tian.golfwatch.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.spark.tian.golfwatch.bean.HoleBean;

/**
 * <li>分别计算当前点到果岭—洞口线段与发球台—洞口线段的最近距离，取较小者。
 */
public class NearestHole
{
	private static final String	TAG	= NearestHole.class.getSimpleName();
	HoleBean					bean;
	LatLng						myLatLng;

	public NearestHole(LatLng myLatLng, HoleBean bean)
	{
		this.myLatLng = myLatLng;
		this.bean = bean;
	}

	public double getHoleNearDst() throws Exception
	{
		double GHDst;
		double THDst;

		LatLng greenLatLng = new LatLng(bean.getGreenLat(), bean.getGreenLong());
		LatLng holeLatLng = new LatLng(bean.getHoleLat(), bean.getHoleLong());
		LatLng teeLatLng = new LatLng(bean.getTeeLat(), bean.getTeeLong());
		GHDst = getNearDistance(myLatLng, greenLatLng, holeLatLng);
		THDst = getNearDistance(myLatLng, teeLatLng, holeLatLng);
		if (GHDst < THDst)
			return GHDst;
		else
			return THDst;
	}

	/**
	 * If either endpoint is farther from the point than the segment is long, the nearer endpoint
	 * distance is returned. For example, with 200 m and 50 m against a 150 m segment, the result
	 * is 50. Otherwise the result is the smaller of that endpoint distance and the line distance.
	 */
	public double getNearDistance(LatLng myLatLng, LatLng p1, LatLng p2)
	{
		double p1Dst;
		double p2Dst;
		double p12Dst;
		double maxDst;
		double minDst;

		p1Dst = toRadiusMeters(p1, myLatLng);
		p2Dst = toRadiusMeters(p2, myLatLng);
		p12Dst = toRadiusMeters(p2, p1);
		if (p1Dst > p2Dst)
			maxDst = p1Dst;
		else
			maxDst = p2Dst;
		if (p1Dst < p2Dst)
			minDst = p1Dst;
		else
			minDst = p2Dst;

		if (maxDst > p12Dst)
		{
			return minDst;
		}
		else
		{
			double dstPToLine = getDstPToLine(myLatLng, p1, p2);
			if (minDst < dstPToLine)
			{
				return minDst;
			}
			return dstPToLine;
		}
	}

	/**
	 * 线性方程计算距离
	 * <p>The result is in meters, like the endpoint distances that it is compared with.
	 */
	public double getDstPToLine(LatLng myLatLng, LatLng p1, LatLng p2)
	{
		// Latitude is used as x and longitude as y in the line y = kx + b, with b taken through
		// p2.
		double k = NearestHole.this.getRatio(p1, p2);
		double b = NearestHole.this.getIntercept(p2, k);
		// The foot of the perpendicular from the point to the line, then its distance in meters.
		double footLat = (myLatLng.latitude + k * (myLatLng.longitude - b)) / (Math.pow(k, 2) + 1);
		return toRadiusMeters(new LatLng(footLat, k * footLat + b), myLatLng);
	}

	/**
	 * 
	 * <li>已知两点求斜率 ratio = (y2 - y1) / (x2 - x1);
	 */
	private double getRatio(LatLng p1, LatLng p2)
	{
		return (p2.longitude - p1.longitude) / (p2.latitude - p1.latitude);
	}

	/**
	 * 
	 * <li>已知一点与斜率求截距 intercept = y - ratio * x;
	 */
	private double getIntercept(LatLng p2, double k)
	{
		return p2.longitude - (k * p2.latitude);
	}

	/**
	 * Returns the Location.distanceBetween result in meters, widened from float to double.
	 */
	private double toRadiusMeters(LatLng center, LatLng radius)
	{
		float[] result = new float[1];
		Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result);
		return result[0];
	}
}
