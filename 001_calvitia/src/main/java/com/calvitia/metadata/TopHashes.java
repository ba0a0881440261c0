/*
 * Plain holder for scored hashes along with an offset, a total hit count and a maximum score.
 */
package com.calvitia.metadata;

public class TopHashes {
  public TopHashes() {
  }
  public int offset;
  public int totalHits;
  public float maxScore;
  public ScoreHash[] scoreHashes;
}
