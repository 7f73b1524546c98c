/*
 * Put, delete and get of single S3 objects, each addressed by a RemoteKeyPath carrying its
 * endpoint and key.
 */
package com.obtazo.nemo.storage.aws;

import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

public interface IMultiRegionAwsClient {

  void putObject(RemoteKeyPath remoteKeyPath, File sourceFile, int cacheSeconds, ProgressListener progressListener);

  void deleteObject(RemoteKeyPath remoteKeyPath);

  S3Object getObject(RemoteKeyPath remoteKeyPath);

}
