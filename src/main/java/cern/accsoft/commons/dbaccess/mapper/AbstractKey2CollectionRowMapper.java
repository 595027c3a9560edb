package cern.accsoft.commons.dbaccess.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * <p>
 * Base implementation of a row mapper for building a collection of [key, value]
 * row results. It also contains a map that stores internally the results of the
 * mapping.
 * </p>
 *
 */
public abstract class AbstractKey2CollectionRowMapper<K, E, C extends Collection<E>> extends Key2ValueRowMapper<K, C> {

    /**
     * The type of the collection entry.
     */
    protected Class<E> elementType;

    /**
     * Creates a key to collection row mapper with an internal map of results.
     */
    public AbstractKey2CollectionRowMapper() {
        // Passing null for every argument leaves both types unset, so column values are converted
        // by their SQL type, and lets the superclass create its own HashMap.
        this(null, null, null);
    }

    /**
     * Creates a key to collection row mapper with an internal map of results.
     *
     * @param keyType      the type of the key (may be null -> in this case,
     *                     getColumnValue is always called with requiredType set
     *                     to null)
     * @param elementType the type of the collection element value (may be null)
     */
    public AbstractKey2CollectionRowMapper(Class<K> keyType, Class<E> elementType) {
        this(keyType, elementType, null);
    }

    /**
     * Creates a key to collection row mapper with an internal map of results.
     *
     * @param keyType      the type of the key (may be null -> in this case,
     *                     getColumnValue is always called with requiredType set
     *                     to null)
     * @param elementType the type of the collection element value (may be null)
     * @param resultsMap   the map of the results (if an external one is explicitly
     *                     needed)
     */
    public AbstractKey2CollectionRowMapper(Class<K> keyType, Class<E> elementType, Map<K, C> resultsMap) {
        // The value type passed up is always null because each value is a collection built here
        // rather than read from one column; elements are converted with elementType instead.
        super(keyType, null, resultsMap);
        this.elementType = elementType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * cern.accsoft.commons.dbaccess.mapper.Key2ValueRowMapper#mapValue(java.sql.ResultSet,
     * java.lang.Object)
     */
    @Override
    protected C mapValue(ResultSet rs, K key) throws SQLException {
        // The collection is created and stored in the map here, so the superclass mapRow already
        // finds the key and keeps this same collection. Rows sharing a key accumulate into it.
        C collection = super.map.get(key);
        // The element is read before the collection is created because createCollection receives
        // it.
        E element = mapCollectionElement(rs);
        // A key is registered even when its element is a database null, so a key whose rows all
        // hold null ends up with an empty collection.
        if (collection == null) {
            collection = createCollection(key, element);
            super.map.put(key, collection);
        }
        if (element != null) {
            collection.add(element);
        }

        return collection;
    }

    /**
     * Constructs a read only view of the internal {@link #getResultsMap() results
     * map} based on {@link Collections#unmodifiableMap(Map)} and where, each value
     * collection is replaced by its corresponded read only collection.
     *
     * @return the unmodifiable view of the internal {@link #getResultsMap()
     * results map}.
     * @see #getResultsMap()
     * @see #getImmutableResultsMap()
     * @see Collections#unmodifiableMap(java.util.Map)
     * @see Collection#iterator()
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<K, C> getImmutableResultsMap() {
        // Call this only after all rows are mapped. It replaces the stored collections with
        // read-only wrappers in the internal map itself, so a later add for an existing key throws
        // UnsupportedOperationException.
        Map<K, C> resultsMap = getResultsMap();

        // The loop runs over a copy of the keys so that calling put on the map does not run
        // against the map's own key-set iterator.
        for (K key : new ArrayList<K>(resultsMap.keySet())) {
            Collection<E> coll = resultsMap.get(key);
            // SortedSet is tested before Set because every SortedSet is also a Set, and the sorted
            // wrapper keeps the SortedSet type that C may require.
            if (coll instanceof SortedSet) {
                resultsMap.put(key, (C) Collections.unmodifiableSortedSet((SortedSet<E>) coll));
            } else if (coll instanceof Set) {
                resultsMap.put(key, (C) Collections.unmodifiableSet((Set<E>) coll));
            } else if (coll instanceof List) {
                resultsMap.put(key, (C) Collections.unmodifiableList((List<E>) coll));
            } else {
                resultsMap.put(key, (C) Collections.unmodifiableCollection(coll));
            }
        }

        return Collections.unmodifiableMap(resultsMap);
    }

    /**
     * Creates an empty collection if it doesn't already exist.
     *
     * @param key   the key associated with this collection.
     * @param value the object used as collection element and which needs to be
     *              added to the newly created collection. It may be null.
     * @return the newly created (empty) collection (it never returns null)
     */
    protected abstract C createCollection(K key, E value);

    /**
     * Extracts from the database result set the value corresponding to one element
     * of the collection. If {@link #elementType} was not set, then
     * JdbcUtils.getResultSetValue will be called with requiredType set to null,
     * which means that the result will be automatically translated based on it's
     * SQL type name and its content. If the value is a db null, then null is
     * returned and will be ignored later on from the collection.
     *
     * @param rs the JDBC result set
     * @return the converted collection element object (may return null)
     * @throws SQLException in case the value could not be extracted
     * @see org.springframework.jdbc.support.JdbcUtils#getResultSetValue(ResultSet, int, Class)
     */
    @SuppressWarnings("unchecked")
    protected E mapCollectionElement(ResultSet rs) throws SQLException {
        // Elements are read from the value column, column 2 unless setValueColumnIndex changed it.
        return (E) getColumnValue(rs, valueColumnIndex, elementType);
    }

}
