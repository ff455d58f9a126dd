/*
 * Decides whether enterprise policy management is active from two inputs: a marker file in the
 * public "Intel" storage directory, and a check that a named policy-module package is signed by a
 * certificate the platform's default trust store accepts. setPackageManager must be called first
 * to create the single instance; until then isTrustedPolicyModulePresent answers false. A direct
 * call to isTrustedPolicyModulePresent that finds the module also creates the marker, while
 * getIsPolicyManagementActive needs both the marker and a fresh module check.
 */
package com.intel.stc.utility;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagement {
	private static TrustManagement _instance = null;
	PackageManager _packageManager;
			
	private TrustManagement(PackageManager packageManager) {
		_packageManager = packageManager;
	}
	
	private static TrustManagement Instance() {
		return _instance;
	}
	
	/**
	 * Runs the default X509 trust manager's server check on the single certificate with auth type
	 * "RSA". Any exception yields false, including the one raised when getTrustmanager returned
	 * null.
	 */
	private boolean checkCertificate(X509Certificate targetCertificate) {
		boolean valid = true;
		X509TrustManager trustManager = getTrustmanager();
		try { 
			//TODO: Is this the best way for evaluating the certificate?
			trustManager.checkServerTrusted(new X509Certificate[]{targetCertificate}, "RSA");
		} catch(Exception exp) {
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Walks the package's signing signatures, parses each as an X.509 certificate and stops at the
	 * first that passes checkCertificate. A missing package or any other exception gives false.
	 */
	private boolean checkPackageTrust(String packageName) {
		boolean trusted = false;
        try {
            PackageInfo packageInfo = _packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) return false;

            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                
	            InputStream is = new ByteArrayInputStream(signatureBytes);
	            CertificateFactory certFactory = null;
	            X509Certificate cert = null;
	            try {
		            certFactory = CertificateFactory.getInstance("X509");  
	            }
	            catch(CertificateException ce) {};
	            try {
		            cert = (X509Certificate)certFactory.generateCertificate(is);
	            }
	            catch(CertificateException ce) {};
	            
	            // A signature that fails to parse leaves cert null and is skipped.
	            if(cert != null) 
	            	trusted = checkCertificate(cert);
	            if(trusted == true) break;
            }
        } catch (Exception e) {return false;}
		return trusted;
	}
	
	public static boolean getIsPolicyManagementActive() {
    	boolean status = false;
    	
    	File directory = intelDirectory();
    	if(directory.exists()) {
	    	File statusFile = new File(directory, "com.intel.ccf.policy");
			// The marker counts only while the trusted policy module is present, as any app can
			// write to public storage.
			if(statusFile.exists() && isTrustedPolicyModulePresent()) 
				status = true;
    	}
    	
    	else
    		try { 	directory.mkdirs(); }
    		catch(Exception exp) { status = true; }
		
		return status;
	}
	
	
	private X509TrustManager getTrustmanager() {
		X509TrustManager trustManager = null;
		try {
			TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted CAs, and the
			// first manager returned is taken as the X509 one.
			tmFactory.init((KeyStore) null);
			X509TrustManager x509tm = (X509TrustManager) tmFactory.getTrustManagers()[0];
			trustManager = x509tm;
		} catch(Exception exp) {
		}
		return trustManager;
	}
	
	/**
	 * Returns the public external storage directory named "Intel", which both the marker reader
	 * and the marker writer use.
	 */
	private static File intelDirectory() {
		return android.os.Environment.getExternalStoragePublicDirectory("Intel");
	}
	
	public static boolean isTrustedPolicyModulePresent() {
		boolean isTrusted = false;
		if(Instance() == null)
			isTrusted = false;
		else
			isTrusted = Instance().checkPackageTrust("com.intel.ccf.enterprise.policymodule");	
		
		// mark policy management as active when the trusted policy module is present
		if(isTrusted)
			Instance().setIsPolicyManagementActive(true);

			
		return isTrusted;
	}
	
    /**
     * Brings the marker file into line with the argument: it deletes the file for false, and
     * creates the file (and the directory if needed) for true. States that already match return
     * true. It returns false only when delete reports failure or creating the file or directory
     * throws.
     */
    private boolean setIsPolicyManagementActive(boolean isPolicyManagementActive) {
        boolean success = true;
        
        File directory = intelDirectory();
        File statusFile = new File(directory, "com.intel.ccf.policy");

        if(directory.exists()) {
        	if(statusFile.exists() && isPolicyManagementActive == false)
        		success = statusFile.delete();
        	else{
        		if(isPolicyManagementActive == true && !statusFile.exists()) {
		            	try { statusFile.createNewFile(); } catch(Exception exp) { success = false; }
	        	}
        	}
        }
        else {
        	if(isPolicyManagementActive) {
        		try {
	        		directory.mkdirs();
	        		statusFile.createNewFile(); 
        		}catch(Exception exp) { success = false; }
        	}
        	else
        		success = true;
        }
        	
        return success;
    }
	
	/**
	 * Only the first call creates the instance; later calls keep the first PackageManager.
	 */
	public static void setPackageManager(PackageManager packageManager) {
		if(_instance == null)
			_instance = new TrustManagement(packageManager);
	}
}
