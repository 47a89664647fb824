/*
 * Checks that FileProvider appends each reading as one line of a CSV named Leitor_ plus today's
 * yyyy_MM_dd in external storage. It also checks that a new FileProvider lists that file in
 * GetFiles.
 */
package br.com.selderix.validador.validaingresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void gravaLeiturasNoArquivoDoDia() throws Exception {
        // The expected name uses the same date pattern as the daily file, taken from the clock at
        // this moment.
        String nome = "Leitor_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".csv";
        FileProvider arquivo = new FileProvider();
        arquivo.writeNewLine("1001");
        arquivo.writeNewLine("1002");

        List<String> linhas = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), nome).toPath());
        assertEquals(2, linhas.size());
        // Each line must be the quoted code, a comma, and a quoted timestamp in yyyy-MM-dd
        // HH:mm:ss form.
        assertTrue(linhas.get(0).matches("\"1001\",\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\""));
        assertTrue(linhas.get(1).startsWith("\"1002\","));
        assertTrue(Arrays.asList(new FileProvider().GetFiles()).contains(nome));
    }
}
