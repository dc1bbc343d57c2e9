package com.huawei.bigdata.om.controller.api.extern.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutionResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commands run through the node agent's script launcher (the stand-in of ../stubs/om) under $BIGDATA_HOME.
 */
public class ShellUtilTest {

    /**
     * Copies the stand-in scripts of ../stubs/om into the parent of $BIGDATA_HOME and $CONTROLLER_HOME (the
     * module's target/om, see its pom).
     */
    public static void installStandInScripts() throws IOException {
        Path from = Paths.get("..", "stubs", "om");
        Path to = Paths.get(System.getenv("BIGDATA_HOME")).getParent();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    @BeforeClass
    public static void install() throws IOException {
        installStandInScripts();
    }

    @Test
    public void exitCodeOutputAndErrorsComeBack() {
        ScriptExecutionResult result = ShellUtil.getScriptResult("echo out; echo err >&2; exit 3", 10000);
        assertEquals(3, result.getExitCode());
        assertEquals("out\n", result.getOutput());
        assertEquals("err\n", result.getErrMsg());

        assertEquals("hello\n", ShellUtil.getResult("echo hello"));
        assertEquals("hi\n", ShellUtil.getLocalResult("echo hi"));
        assertEquals("", ShellUtil.getResult("echo partial; false"));

        // a command run without the launcher prints no end marker; its output is back once it exits
        long start = System.currentTimeMillis();
        assertEquals("direct\n", ShellUtil.executeShellScript(new String[] {"sh", "-c", "echo direct"}).getOutput());
        assertTrue("took " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void commandPastItsTimeoutIsKilled() {
        long start = System.currentTimeMillis();
        ScriptExecutionResult result = ShellUtil.getScriptResult("echo started; sleep 30", 1000);
        // terminated by SIGTERM: 128 + 15
        assertEquals(143, result.getExitCode());
        assertTrue("took " + (System.currentTimeMillis() - start) + " ms",
            System.currentTimeMillis() - start < 10000);
    }
}
