/*
 * Marker interface with no members, so implementing it adds no methods.
 */
package com.nordatra.video;

public interface RealTimeListener {
}
