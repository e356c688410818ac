/*
 * Tests, under Robolectric, that Db stores an AppCacheModel record as a file and reads it back by
 * URL alone with all fields intact, inflating data flagged as compressed, and that DbPath.readFile
 * clips a read at the file's end. Each path is taken from a model that holds only the URL, so the
 * tests rely on StreamFactory.getFilePath ignoring tag, date and data.
 */
package com.bellevo.spacemultiaccounts.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellevo.spacemultiaccounts.upgrade.model.AppCacheModel;
import com.bellevo.spacemultiaccounts.upgrade.model.Db;
import com.bellevo.spacemultiaccounts.upgrade.model.DbPath;
import com.bellevo.spacemultiaccounts.upgrade.model.IDBModel.InputType;
import com.bellevo.spacemultiaccounts.upgrade.model.StreamFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

/** The cache file store keeps AppCacheModel records in files; DbPath reads parts of them. */
@RunWith(RobolectricTestRunner.class)
public class DbStoreTest {
    private static final String URL = "http://127.0.0.1/cloud/app_list.json?page=2";

    private static AppCacheModel model(String tag, String lastModified, byte[] data, boolean compressed) {
        AppCacheModel model = new AppCacheModel();
        model.setUrl(URL);
        model.setTag(tag);
        model.setLastModified(lastModified);
        model.setData(data);
        model.setIsNeedUnCompress(compressed);
        model.setInputType(InputType.Input_From_File);
        return model;
    }

    /**
     * Reads the record back through a model that holds only the URL; get fills the other fields in
     * place and must report true.
     */
    private static AppCacheModel load() throws Exception {
        AppCacheModel read = new AppCacheModel();
        read.setUrl(URL);
        assertTrue(Db.getDB().get(read, InputType.Input_From_File));
        return read;
    }

    @Test
    public void setGetDelRoundTrip() throws Exception {
        byte[] data = "{\"apps\":[\"com.whatsapp\"]}".getBytes(StandardCharsets.UTF_8);
        // The accented tag must come back unchanged, so the stored form has to keep non-ASCII
        // text.
        assertTrue(Db.getDB().set(model("étiquette", "Tue, 01 Jun 2021 10:00:00 GMT", data, false)));
        File file = new File(StreamFactory.getFilePath(model("", "", null, false)));
        assertTrue(file.getPath(), file.isFile());

        AppCacheModel read = load();
        assertEquals("étiquette", read.getTag());
        assertEquals("Tue, 01 Jun 2021 10:00:00 GMT", read.getLastModified());
        assertFalse(read.getIsNeedUnCompress());
        assertArrayEquals(data, read.getData());

        // After del the file is gone, and get on a fresh model with the same URL reports false.
        assertTrue(Db.getDB().del(read, InputType.Input_From_File));
        assertFalse(file.exists());
        AppCacheModel gone = new AppCacheModel();
        gone.setUrl(URL);
        assertFalse(Db.getDB().get(gone, InputType.Input_From_File));
    }

    @Test
    public void compressedRecordIsInflatedOnRead() throws Exception {
        byte[] plain = "a payload a payload a payload".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the deflater finishes the stream; without the close, zipped would hold an
        // incomplete deflate stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(plain);
        }
        Db.getDB().set(model("t", "m", zipped.toByteArray(), true));

        AppCacheModel read = load();
        assertTrue(read.getIsNeedUnCompress());
        assertArrayEquals(plain, read.getData());
    }

    @Test
    public void readFileClipsTheLengthAtTheEnd() throws Exception {
        File file = new File(StreamFactory.getFilePath(model("", "", null, false)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // Offset 8 and length 4 ask for bytes 8 to 11, but only 8 and 9 exist, so "89" comes back.
        assertArrayEquals("89".getBytes(StandardCharsets.UTF_8), DbPath.getDbPath().readFile(file.getPath(), 8, 4));
        // Offset 12 is past the ten bytes, which gives an empty array rather than an error.
        assertArrayEquals(new byte[0], DbPath.getDbPath().readFile(file.getPath(), 12, 4));
    }
}
