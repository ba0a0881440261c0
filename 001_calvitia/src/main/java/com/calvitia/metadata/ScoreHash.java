/*
 * Pairs a content hash with its search score.
 */
package com.calvitia.metadata;

import com.calvitia.hash.Hash;

public class ScoreHash {
  protected ScoreHash(Hash hash, float score) {
  this.hash=hash;
  this.score=score;
}
public Hash hash;
public float score;
}
