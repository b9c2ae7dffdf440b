/*
 * Walks the whole bin tree of one revision, keeps .exe and .dll files in path order, and reads
 * each file's fixed version block through JNA's VersionUtil. Each row is built on its own, so an
 * unreadable resource blanks only that row. An unavailable API, by contrast, aborts the whole
 * report.
 */
package com.cyvivio.tools.JNA;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.CyvivioDirectories;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.VersionUtil;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the version resources of a version's binaries (.exe and .dll below its bin folder).
 */
public class FileVersionInfo {

    private static final Logger logger = LoggerFactory.getLogger(FileVersionInfo.class);

    /**
     * One row per binary, sorted by path: the path relative to bin, the file version and the
     * product version ("major.minor.build.private"). A binary without a version resource gets
     * empty versions. A missing bin folder, or a host without the Win32 version API, throws.
     */
    public static String[][] getReportForVersion(VersionInfoBase version) throws IOException {
        // Only the revision picks the folder; for example, revision 276729 reads C:\Program
        // Files\Cyvivio\CyvivioPlus.276729\bin.
        Path bin = Paths.get(CyvivioDirectories.getCyvivioPlusPath(version.getRevision()) + "\\bin");
        List<Path> files;
        // Files.walk keeps directory handles open, so try-with-resources closes the stream.
        try (Stream<Path> stream = Files.walk(bin)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().matches(".*\\.(exe|dll)"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        String[][] report = new String[files.size()][];
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            String fileVersion = "";
            String productVersion = "";
            try {
                VerRsrc.VS_FIXEDFILEINFO info = VersionUtil.getFileVersionInfo(file.toString());
                fileVersion = String.format("%d.%d.%d.%d", info.getFileVersionMajor(), info.getFileVersionMinor(),
                        info.getFileVersionRevision(), info.getFileVersionBuild());
                productVersion = String.format("%d.%d.%d.%d", info.getProductVersionMajor(), info.getProductVersionMinor(),
                        info.getProductVersionRevision(), info.getProductVersionBuild());
            } catch (Win32Exception e) {
                logger.warn("no version info in {}: {}", file, e.getMessage());
            } catch (LinkageError e) {
                throw new IOException("Cannot read file versions, the Win32 version API is not available: " + e, e);
            }
            // Rows follow the sorted file order, with paths relative to bin, such as sub\a.dll.
            report[i] = new String[]{bin.relativize(file).toString(), fileVersion, productVersion};
        }
        return report;
    }
}
