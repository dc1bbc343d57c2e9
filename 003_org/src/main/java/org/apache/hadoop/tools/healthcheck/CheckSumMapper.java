/*
 * Checks data consistency by comparing each listed source file's checksum with that of the file at
 * the same relative path under a configured target root, counting results as EQUAL or NOTEQUAL.
 * setup must run first to fix the target filesystem and root; map then builds the target path,
 * confirms both sides exist and are the same kind, and calls compareCheckSum. Mismatching paths
 * collect in a static list shared by every mapper instance in the JVM and read through getResult.
 */
package org.apache.hadoop.tools.healthcheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.tools.CopyListingFileStatus;
import org.apache.hadoop.util.StringUtils;

public class CheckSumMapper extends Mapper<Text, CopyListingFileStatus, Text, Text> {
    private static final Log LOG = LogFactory.getLog(CheckSumMapper.class);
    private Configuration conf;

    // target dir
    private FileSystem targetFS = null;
    private Path targetWorkPath = null;
    /**
     * Holds source paths whose checksums differ and target paths whose comparison threw an
     * IOException; being static, it keeps growing across map calls and instances.
     */
    private static List<String> result = new ArrayList<String>();

    @InterfaceAudience.Public
    @InterfaceStability.Evolving
    public enum Counter {
        EQUAL, NOTEQUAL
    }

    @Override
    public void setup(Context context) throws IOException, InterruptedException
    {
        conf = context.getConfiguration();
        targetWorkPath = new Path(conf.get("dataconistency.target.final.path"));
        targetFS = targetWorkPath.getFileSystem(conf);
    }

    @Override
    public void map(Text relPath, CopyListingFileStatus sourceFileStatus, Context context)
            throws IOException, InterruptedException
    {
        Path sourcePath = sourceFileStatus.getPath();
        Path target = new Path(targetWorkPath.makeQualified(targetFS.getUri(),
                targetFS.getWorkingDirectory()) + relPath.toString());

        String description = ("Finding CheckSum of " + sourcePath + " and " + target);
        context.setStatus(description);
        LOG.info(description);

        try {
            FileSystem sourceFS = sourcePath.getFileSystem( conf );
            FileStatus sourceStatus = sourceFS.getFileStatus(sourcePath);
            // Fresh status from the source filesystem, used only for the file-versus-directory
            // test below.
            CopyListingFileStatus sourceCurrStatus = new CopyListingFileStatus(sourceStatus, 0, sourceStatus.getLen());

            FileStatus targetStatus = null;

            try {
                targetStatus = targetFS.getFileStatus(target);
            } catch (FileNotFoundException e) {
                throw new FileNotFoundException("Exception while getting destination "
                    + target);
            }

            // A file on one side and a directory on the other raises an IOException, which the
            // outer catch sends to handleFailures.
            if(targetStatus != null && ((targetStatus.isDirectory() != sourceCurrStatus.isDirectory()))) {
                throw new IOException("Unable to retrive source or target path");
            }
             compareCheckSum(sourcePath, sourceFS, target, context);

        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("Exception while getting source "
                + sourcePath);
        } catch (IOException exception) {
             handleFailures(exception, sourceFileStatus, target, context);
        }
    }

    private void compareCheckSum(Path sourcePath, FileSystem sourceFS,
            Path targetPath, Context context) throws IOException
    {
        FileChecksum srcChecksum = sourceFS.getFileChecksum(sourcePath);
        FileChecksum targetChecksum = targetFS.getFileChecksum(targetPath);

        // A null source checksum, which some filesystems return, counts as EQUAL; a non-null
        // source against a null target counts as NOTEQUAL.
        if (srcChecksum != null && !srcChecksum.equals( targetChecksum )) {
            incrementCounter(context, Counter.NOTEQUAL, 1);
            result.add(sourcePath.toString());
        } else {
            incrementCounter(context, Counter.EQUAL, 1);
        }
    }

    private void handleFailures(IOException exception,
                                CopyListingFileStatus sourceFileStatus,
                                Path target,
                                Context context) throws IOException, InterruptedException
    {
        LOG.error("failure in comparing checksum , error");
        incrementCounter(context, Counter.NOTEQUAL, 1);
        result.add(target.toString());

        // Written with a null key, so the output line carries only the FAIL text and the stack
        // trace.
        context.write(null, new Text("FAIL: " + sourceFileStatus.getPath() + " - " + StringUtils.stringifyException(exception)));

        // Rethrown after recording so the task still fails.
        throw exception;
    }

    private static void incrementCounter(Context context, Counter counter, long value) {
        context.getCounter(counter).increment(value);
    }

    /**
     * Returns the shared list itself, so callers see later additions.
     */
    static List<String> getResult(){
        return result;
    }

}
