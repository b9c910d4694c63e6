/*
 * Stores the routing table as JSON in tnexus*.json files inside one folder, which must already
 * hold at least one such file. getVersions lists these files newest first through a bash and ls
 * call. load tries them in that order and returns the first one that parses. saveImpl overwrites
 * the last entry, which is the least recently modified file, so successive saves cycle through the
 * existing files and leave older copies as fallbacks.
 */
package com.vmware.tnexus.persistence;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tnexus.error.PersistenceException;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Persister
{
    private static final Logger log = LoggerFactory.getLogger(Persister.class);

    public final File folder;
    protected final ObjectMapper mapper = new ObjectMapper();
    /**
     * Shared result for a zero-length file: one destination on port 443 and an empty map.
     */
    protected static final Table EMPTY_TABLE = new Table(Arrays.asList(new Destination("127.0.0.1", 443, null)),
                                                         Collections.emptyMap());

    public Persister(String folder)
    {
        this(new File(folder));
    }


    public Persister(File folder)
    {
        // Turning off AUTO_CLOSE_TARGET makes writeValue leave the stream open, so saveImpl can
        // still flush and sync it.
        this.mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        this.folder = folder;
    }


    /**
     * With ignoreErrors true, a failed listing, or every file failing to parse, ends in a new
     * table with the same content as EMPTY_TABLE instead of an exception.
     */
    protected Table load(boolean ignoreErrors)
        throws IOException
    {
        File[] files = new File[0];
        IOException lastError = null;
        try
        {
            files = getVersions();
        }
        catch (IOException ioe)
        {
            lastError = ioe;
        }
        for (File file : files)
        {
            try
            {
                return load(file);
            }
            catch (IOException ioe)
            {
                log.warn("Could not load from file: " + file);
                lastError = ioe;
            }
        }

        if (!ignoreErrors)
        {
            // With no files read successfully, lastError holds the failure from the oldest file
            // tried, or from listing the folder.
            throw lastError;
        }

        log.warn("Unable to load any routing rules from disk, using a default empty routing map!");
        return new Table(Arrays.asList(new Destination("127.0.0.1", 443, null)),
                         Collections.emptyMap());
    }


    protected Table load(File file)
        throws IOException
    {
        // A zero-length file is treated as empty storage rather than as a parse error.
        if (file.length() == 0)
        {
            return EMPTY_TABLE;
        }

        FileInputStream jsonIn = new FileInputStream(file);
        try
        {
            return mapper.readValue(jsonIn, Table.class);
        }
        finally
        {
            jsonIn.close();
        }
    }


    public void save(Table table)
    {
        try
        {
            // IOException is rethrown as PersistenceException, which save throws without declaring
            // it, so the overridden RoutingTable mutators need no throws clause.
            saveImpl(table);
        }
        catch (IOException e)
        {
            log.error("Could not backup routing table", e);
            throw new PersistenceException("Could not backup routing table", e);
        }
    }


    protected void saveImpl(Table table)
        throws IOException
    {
        File[] files = getVersions();
        // ls -t lists the newest file first, so the last entry is the oldest file, and that file
        // is overwritten in place.
        FileOutputStream jsonOut = new FileOutputStream(files[files.length - 1]);
        try
        {
            mapper.writeValue(jsonOut, table);
            jsonOut.flush();
            // Forces the written bytes to the storage device before the stream is closed.
            jsonOut.getFD().sync();
        }
        finally
        {
            jsonOut.close();
        }
    }


    public File[] getVersions()
        throws IOException
    {
        // The folder is passed as a positional argument so the shell never parses it as code.
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList("/usr/bin/bash", "-c",
                                                                  "/usr/bin/ls -t \"$1\"/tnexus*.json",
                                                                  "bash",
                                                                  folder.getCanonicalPath()));
        Process proc = builder.start();
        // The \A delimiter makes next() return the whole output at once, and reading it before
        // waitFor keeps a large listing from filling the pipe.
        Scanner scanner = new Scanner(proc.getInputStream()).useDelimiter("\\A");
        String stdout = scanner.hasNext() ? scanner.next() : "";

        try
        {
            // ls exits non-zero when the glob matches nothing or the folder cannot be read, and
            // that shows up here as an IOException.
            if (proc.waitFor() != 0)
            {
                throw new IOException("Bad exit code: " + proc.exitValue());
            }
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }

        // Each output line is one full path, because the glob expands to paths that include the
        // folder.
        File[] files = Arrays.asList(stdout.trim().split("\n")).stream().map(path -> new File(path)).toArray(File[]::new);

        if (files == null || files.length == 0)
        {
            String msg = "No tnexus*.json files found in " + folder;
            throw new PersistenceException(msg, new FileNotFoundException(msg));
        }

        return files;
    }
}
