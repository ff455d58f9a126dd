/*
 * Describes an application by UUID, name, vendor and debug flag, and can carry an optional
 * ServiceInfo of server URIs and ports that serializes itself to XML. The application fields are
 * public and final. Nothing in this class assigns serviceInfo other than null, so for any instance
 * built through the constructor hasServiceInfo answers false and getServiceInfo returns null.
 */
package com.intel.stc.utility;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public final class StcApplicationId {

	public final UUID appUuid;
	public final String appName;
	public final String vendor;
	public final boolean debug;
	
	private StcApplicationId.ServiceInfo serviceInfo;
	
	public StcApplicationId(UUID appId, String appName, String vendor, boolean debug) {
		this.appUuid = appId;
		this.appName = appName;
		this.vendor = vendor;
		this.debug = debug;
		serviceInfo = null;
	}
	
	public final StcApplicationId.ServiceInfo getServiceInfo() {
		return serviceInfo;
	}
	
	public final boolean hasServiceInfo() {
		return serviceInfo != null;
	}
	
	/**
	 * Holds server endpoints, certificate paths and ports; a null URI or a zero port counts as
	 * unset and is left out of the XML.
	 */
	public static class ServiceInfo implements java.io.Serializable {
		private URI XMPPDomain;
		private URI XMPPServiceHost;
		private URI XMPPCaCertPath;
		private URI TURNCaCertPath;
		private URI BOSHServerUrl;
		private URI STUNServer;
		private URI TURNServer;
		private int XMPPServicePort;
		private int BOSHPort;
		private int STUNUDPPort;
		private int TURNTLSPort;
		
		/**
		 * Builds one ServiceInfo element with a child for each set field in a fixed order, URIs
		 * first and then ports. With only XMPPDomain set and BOSHPort 8080, the document holds
		 * exactly those two children. Returns null if the serializer throws IOException, so
		 * callers must check for null.
		 */
		public final String toXml() {
			String result = null;
			XmlSerializer xml = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				xml.setOutput(writer);
				// Declares UTF-8 encoding and standalone="yes" in the XML prolog.
				xml.startDocument("UTF-8", true);
				xml.startTag("", "ServiceInfo");
				if(XMPPDomain != null) {
					xml.startTag("", "XMPPDomain");
					xml.text(XMPPDomain.toString());
					xml.endTag("", "XMPPDomain");
				}
				if(XMPPServiceHost != null) {
					xml.startTag("", "XMPPServiceHost");
					xml.text(XMPPServiceHost.toString());
					xml.endTag("", "XMPPServiceHost");
				}
				if(XMPPCaCertPath != null) {
					xml.startTag("", "XMPPCaCertPath");
					xml.text(XMPPCaCertPath.toString());
					xml.endTag("", "XMPPCaCertPath");
				}
				if(TURNCaCertPath != null) {
					xml.startTag("", "TURNCaCertPath");
					xml.text(TURNCaCertPath.toString());
					xml.endTag("", "TURNCaCertPath");
				}
				if(BOSHServerUrl != null) {
					xml.startTag("", "BOSHServerUrl");
					xml.text(BOSHServerUrl.toString());
					xml.endTag("", "BOSHServerUrl");
				}
				if(STUNServer != null) {
					xml.startTag("", "STUNServer");
					xml.text(STUNServer.toString());
					xml.endTag("", "STUNServer");
				}
				if(TURNServer != null) {
					xml.startTag("", "TURNServer");
					xml.text(TURNServer.toString());
					xml.endTag("", "TURNServer");
				}
				if(XMPPServicePort != 0) {
					xml.startTag("", "XMPPServicePort");
					xml.text(Integer.toString(XMPPServicePort));
					xml.endTag("", "XMPPServicePort");
				}
				if(BOSHPort != 0) {
					xml.startTag("", "BOSHPort");
					xml.text(Integer.toString(BOSHPort));
					xml.endTag("", "BOSHPort");
				}
				if(STUNUDPPort != 0) {
					xml.startTag("", "STUNUDPPort");
					xml.text(Integer.toString(STUNUDPPort));
					xml.endTag("", "STUNUDPPort");
				}
				if(TURNTLSPort != 0) {
					xml.startTag("", "TURNTLSPort");
					xml.text(Integer.toString(TURNTLSPort));
					xml.endTag("", "TURNTLSPort");
				}
				xml.endTag("", "ServiceInfo");
				xml.endDocument();
				// The string is read only after endDocument, so all tags are closed and flushed to
				// the writer.
				result = writer.toString();
			} catch (IOException e) {
			}
			
			return result;
		}
	}
}
