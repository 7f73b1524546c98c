package com.obtazo.nemo.endpoint.frame;

import java.io.Serializable;

/**
 * <p>
 * A marker interface that is used to denote EndPoint frame to be
 * applied on objects of client/server to communicate each other.
 * </p>
 * <p>
 * <code>IEpFrame</code> should not be sensitive to marshalling frameworks
 * nor do conversion, conversions are to be done goes with protocols that needs it.
 * For instance Json objects to be passed to/from protocol serializes such as
 * {@code JsonCreator}, {@code JsonProperty}.
 *
 * <pre>
 *  public class SampleJsonMessageObject implements IEpFrame {
 *      private final String type;
 *
 *      &#64;JsonCreator
 *      public SampleJsonMessageObject(&#64;JsonProperty("type") String type) {
 *          this.type = type;
 *      }
 *
 *      public String getType() {
 *          return type;
 *      }
 *  }
 * </pre>
 * </p>
 *
 */
public interface IEpFrame extends Serializable {

}
