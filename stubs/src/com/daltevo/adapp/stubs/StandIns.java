// Starts the stand-ins for the app's outside servers before a test run (a JUnit listener that
// surefire loads outside Robolectric): BackendStub for the backend API, and s3proxy, a served
// S3-compatible server, keeping objects in memory. Their settings are in stubs/standins.properties.
package com.daltevo.adapp.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StandIns extends RunListener {
    private static boolean started;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/standins.properties")) {
            settings.load(in);
        }
        String region = settings.getProperty("s3.region");
        String accessKey = settings.getProperty("s3.accessKeyId");
        String secretKey = settings.getProperty("s3.secretAccessKey");
        String keystore = settings.getProperty("keystore");
        String password = settings.getProperty("keystore.password");

        String credentials = String.format(
                "{\"bucket\":\"%s\",\"region\":\"%s\",\"prefix\":\"%s\",\"accessKeyId\":\"%s\",\"secretAccessKey\":\"%s\"}",
                settings.getProperty("s3.bucket"), region, settings.getProperty("s3.prefix"), accessKey, secretKey);
        BackendStub.start(settings.getProperty("backend.host"), sslContext(keystore, password),
                new HashSet<>(Arrays.asList(settings.getProperty("backend.tokens").split(","))), credentials);

        BlobStore blobStore = ContextBuilder.newBuilder("transient")
                .build(BlobStoreContext.class).getBlobStore();
        for (String bucket : settings.getProperty("s3.buckets").split(",")) {
            blobStore.createContainerInLocation(null, bucket);
        }
        String s3Host = "s3." + region + ".amazonaws.com";
        // The proxy accepts both Signature Version 2 and Version 4 requests, unlike real S3, where
        // newer regions accept only Version 4.
        S3Proxy s3 = S3Proxy.builder()
                .blobStore(blobStore)
                .secureEndpoint(URI.create("https://" + s3Host + ":443"))
                .keyStore(keystore, password)
                .virtualHost(s3Host)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
                .build();
        s3.start();
        started = true;
    }

    private static SSLContext sslContext(String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return ssl;
    }
}
