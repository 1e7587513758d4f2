/*
 * Validates the server's certificate chain for HTTPS downloads by passing it to the platform's
 * default X509 trust manager, which defaultTrustManager looks up afresh on each check.
 */
package com.zl.bulogame.download;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
	 * Https证书校验，服务端证书交由系统默认的信任管理器检查
	 */
	 class SystemTrustManager implements X509TrustManager {
		
		final DownloadTask.DownloadSocketFactory owner;
		
		SystemTrustManager(DownloadTask.DownloadSocketFactory owner){
			this.owner=owner;
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() 
		{
			return null;
		
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) 
		{
			
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// Any CertificateException thrown here, including one wrapped from a failed lookup,
			// ends the handshake with the chain rejected.
			defaultTrustManager().checkServerTrusted(chain, authType);
		}
		
		// 获取系统默认的X509信任管理器
		private static X509TrustManager defaultTrustManager() throws CertificateException
		{
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the platform's own set of trusted
				// certificates.
				factory.init((KeyStore) null);
				// The first X509TrustManager the factory returns is used; any others after it are
				// skipped.
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// Reached only when the factory supplies no X509 manager.
			throw new CertificateException("No default X509TrustManager");
		}
	}
