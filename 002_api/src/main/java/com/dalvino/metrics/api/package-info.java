/**
 * Marks this metrics API package's interfaces as evolving and subject to change.
 */
@InterfaceStability.Evolving
package com.dalvino.metrics.api;

import org.apache.hadoop.classification.InterfaceStability;
