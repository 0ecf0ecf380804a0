// Stand-in for the host persistence's PersistencePreprocessor: the program's hook run when persistence starts,
// before the schema and data are loaded (see the start's "preprocessor" line in conf/registrations.conf).
package com.adventnet.persistence;

public interface PersistencePreprocessor
{
    void initialize() throws PersistenceException;

    void preMetaDataFetch() throws PersistenceException;

    void postMetaDataFetch() throws PersistenceException;

    void prePersonalityFetch() throws PersistenceException;

    void postPersonalityFetch() throws PersistenceException;

    void preReady() throws PersistenceException;

    void postReady() throws PersistenceException;
}
