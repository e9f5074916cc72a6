/*
 * Immutable event pairing a count of satellites with a count of those used, both fixed at
 * construction.
 */
package gnss;

public class SatellitesEvent {
  private final int totalCount;
  private final int usedCount;

  public SatellitesEvent(int totalCount, int usedCount) {
    this.totalCount = totalCount;
    this.usedCount = usedCount;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getUsedCount() {
    return usedCount;
  }
}
