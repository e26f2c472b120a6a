package com.evnetia.epg.query;

import java.util.Hashtable;

/**
 * The queries sent to the EPG server are XML-encoded, including
 * the names of the operations and the names of relevant parameters.
 */
public final class QueryOperation
{
    private String operation; // operation name
    private Hashtable criteria; //..criteria

    /**
     * Returns the name of an operation recognised by the EPG server.
     */
    public final String getOperation()
    {
        return this.operation;
    } // getOperation

    /**
     * Lists parameters to the query.
     * The keys and the values of the table are strings.
     *
     * @return a collection of name value pairs
     */
    public final Hashtable getCriteria()
    {
        return this.criteria;
    } // getCriteria

    /**
     * Creates a new XML query.
     */
    public QueryOperation(final String operation, final Hashtable criteria)
    {
        super();
        this.operation = operation;
        this.criteria = criteria;
    } // constructor

    @Override
    public final int hashCode()
    {
        // Combines both fields as (criteriaHash + 31) * 31 + operationHash, treating null as 0,
        // which keeps it consistent with equals.
        return ((((this.criteria == null) ? 0 : this.criteria.hashCode()) + 31) * 31) +
               ((this.operation == null) ? 0 : this.operation.hashCode());
    }

    @Override
    public final boolean equals(final Object obj)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof QueryOperation))
        {
            return false;
        }
        // Unlike hashCode this does not handle null: null operation or criteria on the other
        // object throws NullPointerException.
        return ((QueryOperation)obj).operation.equals(this.operation) &&
               ((QueryOperation)obj).criteria.equals(this.criteria);
    }

    /**
     * Returns a string representation for diagnostic purposes.
     */
    @Override
    public final String toString()
    {
        return "Operation = " + this.operation + ", criterion = " + this.criteria;
    } // toString
} // QueryOperation
