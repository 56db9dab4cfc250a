/*
 * Turns the tag filters used by an API delete into a JSON array and writes it, with the deleted
 * count, as a delete_6wtags audit event. A caller first sets one filter or a list through a
 * setter, then calls logDelete. Each filter becomes a JSON object holding only its non-null,
 * non-empty fields, plus case_sensitive, which is always written.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.lanvebex.i3dx.tag.TagFilter;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Small utility class to help to construct a JSON serialization of the used TagFilter (can be one or multiple) when
 * deleting tags via an API call, so that it can be logged as is.
 */
public class DeleteTagAuditLog {

    /**
     * One shared factory, built with no configuration, reused for every array and object builder
     * in this class.
     */
    private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);

    /**
     * Set by setFilter or setFilters, and the last call wins; it must be non-null before
     * logDelete, since toJson streams over it.
     */
    private List<TagFilter> _filters;

    /**
     * @param aFilter
     *            the single {@link TagFilter}
     */
    public void setFilter(TagFilter aFilter) {
        // List.of gives an immutable one-element list and throws NullPointerException for a null
        // filter.
        this._filters = List.of(aFilter);
    }

    /**
     * @param aFilters
     *            the list of {@link TagFilter}
     */
    public void setFilters(List<TagFilter> aFilters) {
        // The caller's list is stored as is, so changes made to it before logDelete show up in the
        // logged JSON.
        this._filters = aFilters;
    }

    /**
     * Generates the audit for delete operation
     * 
     * @param numberOfTagsDeleted
     *            the number of tags that were deleted
     */
    public void logDelete(int numberOfTagsDeleted) {
        // Event log
        I3DXAuditLog.logEvent("delete_6wtags",
                Map.of("filters", toJson(_filters),
                        "deleted", numberOfTagsDeleted));
    }

    private JsonArray toJson(List<TagFilter> filters) {
        // Collects with a supplier, accumulator and combiner; on this sequential stream the
        // combiner is unused, the array keeps the list's order, and an empty list logs an empty
        // array.
        return filters.stream().map(this::toJson).collect(JSON_BUILDER_FACTORY::createArrayBuilder, JsonArrayBuilder::add, JsonArrayBuilder::addAll).build();
    }

    /**
     * Example: a filter with only an owner set and case sensitivity off yields an object with just
     * the owner key and case_sensitive set to false.
     */
    private JsonObject toJson(TagFilter filter) {
        final JsonObjectBuilder objectBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();
        addIfNotNullAndNotEmpty(objectBuilder, "subject_uris", filter.getSubjectURIs());
        addIfNotNull(objectBuilder, "subject_alt_name", filter.getSubjectAltName());
        addIfNotNull(objectBuilder, "subject_data_source", filter.getSubjectDataSource());
        addIfNotNull(objectBuilder, "predicate_uri", filter.getPredicateURI());
        addIfNotNull(objectBuilder, "predicate_alt_name", filter.getAltName());
        addIfNotNull(objectBuilder, "object_uri", filter.getObjectURI());
        addIfNotNull(objectBuilder, "object_alt_name", filter.getObjectAltName());
        addIfNotNull(objectBuilder, "object_data_source", filter.getObjectDataSource());
        addIfNotNull(objectBuilder, "literal_value", filter.getLiteralValue());
        addIfNotNull(objectBuilder, "owner", filter.getOwner());
        addIfNotNull(objectBuilder, "organization", filter.getOrganization());
        addIfNotNull(objectBuilder, "project", filter.getProject());
        // The only unconditional field, since a primitive boolean cannot be absent.
        objectBuilder.add("case_sensitive", filter.isCaseSensitive());
        addIfNotNull(objectBuilder, "creation_date", filter.getCreationDate());
        addIfNotNull(objectBuilder, "creation_date_operator", filter.getCreationDateOperator());
        addIfNotNull(objectBuilder, "subject_modified_before", filter.getSubjectModifiedBefore());
        addIfNotNull(objectBuilder, "subject_modified_after", filter.getSubjectModifiedAfter());
        return objectBuilder.build();
    }

    /**
     * Skips both null and empty collections, so an empty URI set leaves out the subject_uris key
     * rather than writing an empty array.
     */
    private void addIfNotNullAndNotEmpty(final JsonObjectBuilder objectBuilder, String keyName, Collection<String> valuesList) {
        if (valuesList != null && !valuesList.isEmpty()) {
            JsonArrayBuilder arrayBuilder = JSON_BUILDER_FACTORY.createArrayBuilder();
            valuesList.forEach(arrayBuilder::add);
            objectBuilder.add(keyName, arrayBuilder);
        }
    }

    private void addIfNotNull(final JsonObjectBuilder objectBuilder, String keyName, String value) {
        if (value != null)
            objectBuilder.add(keyName, value);
    }

    /**
     * Dates are written as the Instant's ISO-8601 text in UTC, so the logged value does not depend
     * on the server time zone.
     */
    private void addIfNotNull(final JsonObjectBuilder objectBuilder, String keyName, Date date) {
        if (date != null)
            objectBuilder.add(keyName, date.toInstant().toString());
    }

}
