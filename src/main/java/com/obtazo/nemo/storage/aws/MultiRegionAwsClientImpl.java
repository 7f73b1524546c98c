/*
 * Routes each S3 call to a client bound to the RemoteKeyPath's endpoint, building clients lazily
 * and caching one per endpoint string. Every client shares the credentials provider passed in. The
 * bucket comes from S3EndPointPicker for the same endpoint, and the key path is the object key.
 * Uploads are made public-read and take their content type from the resolver and their cache
 * header from the caller.
 */
package com.obtazo.nemo.storage.aws;

import com.obtazo.nemo.client.ServerType;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MultiRegionAwsClientImpl implements IMultiRegionAwsClient {
  /**
   * Keyed by the endpoint string as given, even when the client is pointed at another host;
   * guarded by the synchronized lookup below.
   */
  private final Map<String, AmazonS3Client> rawAmazonS3Clients = new HashMap<String, AmazonS3Client>();
  private final AWSCredentialsProvider awsCredentialsProvider;
  private final IContentTypeResolver contentTypeResolver;

  public MultiRegionAwsClientImpl(AWSCredentialsProvider awsCredentialsProvider, IContentTypeResolver contentTypeResolver) {
    this.awsCredentialsProvider = awsCredentialsProvider;
    this.contentTypeResolver = contentTypeResolver;
  }

  @Override
  public void deleteObject(RemoteKeyPath remoteKeyPath) {
    AmazonS3Client amazonS3Client = findOrCreateAmazonS3Client(remoteKeyPath.getS3EndPoint());

    DeleteObjectRequest deleteObjRequest = new DeleteObjectRequest(S3EndPointPicker.getBucket(remoteKeyPath
      .getS3EndPoint()), remoteKeyPath.getKeyPath());
    amazonS3Client.deleteObject(deleteObjRequest);
  }

  /**
   * Synchronized so two threads asking for a new endpoint at once don't both create and store a
   * client; later lookups return the cached one.
   */
  private synchronized AmazonS3Client findOrCreateAmazonS3Client(String s3EndPoint) {
    AmazonS3Client amazonS3Client = rawAmazonS3Clients.get(s3EndPoint);
    if (amazonS3Client == null) {
      amazonS3Client = new AmazonS3Client(awsCredentialsProvider);
      // When ServerType.localServer(null) returns a value, the client talks plain HTTP to that
      // host instead of the endpoint.
      amazonS3Client.setEndpoint(ServerType.localServer(null) != null ? "http://" + ServerType.localServer(null) : s3EndPoint);
      rawAmazonS3Clients.put(s3EndPoint, amazonS3Client);
    }
    return amazonS3Client;
  }

  @Override
  public S3Object getObject(RemoteKeyPath remoteKeyPath) {
    AmazonS3Client amazonS3Client = findOrCreateAmazonS3Client(remoteKeyPath.getS3EndPoint());

    GetObjectRequest objectRequest = new GetObjectRequest(S3EndPointPicker.getBucket(remoteKeyPath.getS3EndPoint()),
      remoteKeyPath.getKeyPath());

    return amazonS3Client.getObject(objectRequest);
  }

  @Override
  public void putObject(RemoteKeyPath remoteKeyPath, File sourceFile, int cacheSeconds, ProgressListener progressListener) {
    AmazonS3Client amazonS3Client = findOrCreateAmazonS3Client(remoteKeyPath.getS3EndPoint());

    PutObjectRequest putObjectRequest = new PutObjectRequest(S3EndPointPicker.getBucket(remoteKeyPath.getS3EndPoint()),
        remoteKeyPath.getKeyPath(), sourceFile);
    // Every uploaded object gets the PublicRead ACL, so anyone can read it.
    putObjectRequest.setCannedAcl(CannedAccessControlList.PublicRead);
    putObjectRequest.setProgressListener(progressListener);

    ObjectMetadata metadata = new ObjectMetadata();
    String contentType = contentTypeResolver.resolve(remoteKeyPath.getKeyPath());
    // A null or blank resolver result leaves the content type unset.
    if (!StringUtils.isBlank(contentType)) {
      metadata.setContentType(contentType);
    }
    // Example: 3600 gives Cache-Control "max-age=3600"; zero or a negative value adds no header.
    if (cacheSeconds > 0) {
      metadata.setCacheControl("max-age=" + cacheSeconds);
    }
    putObjectRequest.setMetadata(metadata);

    amazonS3Client.putObject(putObjectRequest);
  }

}
