/*
 * Tests the extraerAdjuntos command-line tool, which lists and extracts files embedded in a PDF.
 * Each test first builds a fresh PDF in a temporary folder. It writes a one-page document with
 * iText and then stamps embedded attachments onto a copy. It then runs main either in-process with
 * standard output captured, or in a child JVM for help output. It checks either the printed names
 * or the bytes written to disk. Each attachment's content is derived from its name, so tests
 * recompute the expected bytes instead of storing them.
 */
package pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class extraerAdjuntosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A one-page PDF that embeds each name of nombres with the bytes "contenido de NAME". */
    private String pdf(String... nombres) throws Exception {
        // The base document is built in memory first because PdfStamper can only add attachments
        // to an existing PDF, which it reads back from these bytes.
        ByteArrayOutputStream base = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, base);
        doc.open();
        doc.add(new Paragraph("adjuntos"));
        doc.close();
        File pdf = tmp.newFile();
        PdfStamper stamper = new PdfStamper(new PdfReader(base.toByteArray()), new FileOutputStream(pdf));
        for (String nombre : nombres) {
            stamper.addFileAttachment(nombre, PdfFileSpecification.fileEmbedded(
                    stamper.getWriter(), null, nombre, contenido(nombre)));
        }
        // Closing the stamper writes the attachments into the output file, so the returned path is
        // only usable after this.
        stamper.close();
        return pdf.getPath();
    }

    private static byte[] contenido(String nombre) {
        return ("contenido de " + nombre).getBytes(StandardCharsets.UTF_8);
    }

    private static String salida(String... args) throws Exception {
        // System.out is restored in finally so that a main that throws does not leave later tests
        // printing into this buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            extraerAdjuntos.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void listarImprimeCadaNombreConBarra() throws Exception {
        // Splitting on \R accepts any line break the tool prints, and each expected line is the
        // attachment name followed by a bar.
        String[] lineas = salida("-l", pdf("a.txt", "b.bin")).split("\\R");
        assertArrayEquals(new String[] {"a.txt|", "b.bin|"}, lineas);
        // Past 64 names the EmbeddedFiles tree is split into /Kids.
        String[] muchos = new String[65];
        for (int i = 0; i < muchos.length; i++) {
            muchos[i] = "f" + i;
        }
        // Counting 65 lines checks that names stored in every child node are listed, not only
        // those in the first.
        assertEquals(65, salida("-l", pdf(muchos)).split("\\R").length);
    }

    @Test
    public void extraerTodosEscribeCadaArchivo() throws Exception {
        File dir = new File(tmp.getRoot(), "salida");
        extraerAdjuntos.main(new String[] {"-t", pdf("a.txt", "b.bin"), dir.getPath()});
        assertArrayEquals(contenido("a.txt"), Files.readAllBytes(new File(dir, "a.txt").toPath()));
        assertArrayEquals(contenido("b.bin"), Files.readAllBytes(new File(dir, "b.bin").toPath()));
        // A PDF with no attachments must extract without throwing; nothing else is asserted here.
        extraerAdjuntos.main(new String[] {"-t", pdf(), dir.getPath()});
    }

    @Test
    public void extraerUnoEscribeSoloElNombrado() throws Exception {
        String pdf = pdf("a.txt", "b.bin");
        File dir = new File(tmp.getRoot(), "uno");
        extraerAdjuntos.main(new String[] {"-e", pdf, dir.getPath(), "b.bin"});
        // A listing with only b.bin shows that a.txt was skipped.
        assertArrayEquals(new String[] {"b.bin"}, dir.list());
        assertArrayEquals(contenido("b.bin"), Files.readAllBytes(new File(dir, "b.bin").toPath()));

        File ninguno = new File(tmp.getRoot(), "ninguno");
        extraerAdjuntos.main(new String[] {"-e", pdf, ninguno.getPath(), "c.txt"});
        // list() returns null for a path that is not a directory, so a length of 0 means the
        // directory was created even though no attachment matched.
        assertEquals(0, ninguno.list().length);
    }

    @Test
    public void ayudaSinArgumentosYConHEnCualquierPosicion() throws Exception {
        assertTrue(enOtraJvm().contains("Ayuda --> java -jar extraerAdjuntos.jar -h"));
        assertTrue(enOtraJvm("-l", "x.pdf", "-H").contains("MODO DE USO"));
    }

    /** main calls System.exit for help, so it runs in a child JVM. */
    private String enOtraJvm(String... args) throws Exception {
        // The four fixed slots hold the java executable, -cp, the current classpath and the main
        // class; the tool's arguments follow them.
        String[] comando = new String[args.length + 4];
        comando[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        comando[1] = "-cp";
        comando[2] = System.getProperty("java.class.path");
        comando[3] = "pdf.extraerAdjuntos";
        System.arraycopy(args, 0, comando, 4, args.length);
        File out = tmp.newFile();
        // Standard error is merged into the same file, and a nonzero exit status fails the test,
        // so help must exit with status 0.
        assertEquals(0, new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(out).start().waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void nombreQueSaleDelDirectorioFalla() throws Exception {
        String pdf = pdf("../fuera.txt");
        File dir = new File(tmp.getRoot(), "dentro");
        assertThrows(IOException.class, () -> extraerAdjuntos.main(new String[] {"-t", pdf, dir.getPath()}));
        // Besides the exception, no file may appear beside the output directory where the ../ name
        // points.
        assertFalse(new File(tmp.getRoot(), "fuera.txt").exists());
    }

    @Test
    public void listarSinRutaOSinAdjuntosNoImprimeNada() throws Exception {
        // A missing path and a PDF without attachments both print nothing.
        assertEquals("", salida("-l", ""));
        assertEquals("", salida("-l", pdf()));
    }
}
