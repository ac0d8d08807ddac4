// Stand-in for de.ixvenia.blockframe.core.state.NioRunStateIo (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.blockframe.core.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Writes the run state of the frame recorder to a file through a file channel. */
public final class NioRunStateIo {
    private final Path file;

    public NioRunStateIo(Path file) {
        this.file = file;
    }

    /** Replaces the file's content with the bytes, forced to disk when {@code durable}. */
    public void write(byte[] state, boolean durable) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buffer = ByteBuffer.wrap(state);
            while (buffer.hasRemaining()) channel.write(buffer);
            force(channel, durable);
        }
    }

    private void force(FileChannel channel, boolean durable) throws IOException {
        if (durable) channel.force(true);
    }

    public byte[] read() throws IOException {
        return java.nio.file.Files.exists(file) ? java.nio.file.Files.readAllBytes(file) : new byte[0];
    }
}
