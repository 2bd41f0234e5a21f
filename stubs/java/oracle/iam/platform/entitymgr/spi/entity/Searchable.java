// Stand-in for the host platform's searchable-entity contract; only its sort order is used here.
package oracle.iam.platform.entitymgr.spi.entity;

public interface Searchable {
    enum SortOrder { ASCENDING, DESCENDING }
}
