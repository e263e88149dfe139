package br.com.lanrenor.handover;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a route from a directions service as XML and gives its points, step by step.
 */
public class GMapV2Direction {

	/** Directions service (XML output); here the replacement server on this machine. */
	private static final String DIRECTIONS = "http://127.0.0.1:8089/maps/api/directions/xml";

	public Document getDocument(LatLng start, LatLng end, String mode) {
		String url = DIRECTIONS + "?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.d("GMapV2Direction", "" + e.getMessage());
			return null;
		}
	}

	/** The start of each step and the end of the last one, in order. */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			if (i == steps.getLength() - 1) {
				points.add(location(step, "end_location"));
			}
		}
		return points;
	}

	private LatLng location(Element step, String name) {
		Element location = (Element) step.getElementsByTagName(name).item(0);
		double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent());
		double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent());
		return new LatLng(lat, lng);
	}
}
