/*
 * Lists or extracts the files embedded in a PDF, driven by a command-line option read in main.
 * Both public operations open the PDF and read the /EmbeddedFiles name tree under the catalog's
 * /Names dictionary. hojasArbolNombres flattens that tree into one array of alternating name
 * string and file spec dictionary entries, which is then walked two entries at a time. Extraction
 * writes each chosen /EF stream into the output folder under a path that archivoDestino checks.
 * Listing prints the /F name of each file spec.
 */
package pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

/**
 * Extrae los archivos que esten incrustados en un documento PDF,
 * usando la libreria itextpdf
 *
 */
public class extraerAdjuntos {
    
    /**
     * An empty nombreAdjunto selects every attachment by passing the "*" marker to extraerArchivo;
     * any other value selects only attachments whose /F name matches exactly.
     */
    public void extraerArchivosAdjuntos(String src, String dir, String nombreAdjunto) throws IOException{
        File folder = new File(dir);
        // The folder is created before the PDF is read, so it exists even when the PDF has no
        // attachments or cannot be read.
        folder.mkdirs();
        PdfReader reader = new PdfReader(src);
        try {
            PdfDictionary root = reader.getCatalog();
            PdfDictionary names = root.getAsDict(PdfName.NAMES);
            // Without a name dictionary or an embedded files tree there is nothing to extract, and
            // the method returns before writing any file.
            if(names == null || names.getAsDict(PdfName.EMBEDDEDFILES) == null){
                return;
            }
            PdfDictionary embedded = names.getAsDict(PdfName.EMBEDDEDFILES);
            PdfArray filespecs = hojasArbolNombres(embedded, new PdfArray());
            if(!nombreAdjunto.equals("")){
                int i = 0;
                // Each pass uses two entries, read left to right: the name at i and the file spec
                // at i+1 (0 and 1, then 2 and 3).
                while (i < filespecs.size()) {
                    extraerArchivo(folder,
                    filespecs.getAsString(i++),
                    filespecs.getAsDict(i++), nombreAdjunto);
                }
            } else {
                int i = 0;            
                while (i < filespecs.size()) {
                    extraerArchivo(folder,
                    filespecs.getAsString(i++),
                    filespecs.getAsDict(i++),"*");
                }
            }
        } finally {
            // The reader is closed in finally so the PDF is released even when writing an
            // attachment throws.
            reader.close();
        }
    }
    /**
     * Each key of the file spec's /EF dictionary names a stream, and the same key looked up in the
     * file spec gives the file name to write it under.
     */
    protected void extraerArchivo(File dir, PdfString name, PdfDictionary filespec,String adjunto)throws IOException {
        PdfDictionary refs = filespec.getAsDict(PdfName.EF);
        for (PdfName key : refs.getKeys()) {
            if(!adjunto.equals("*")){
                // PdfName.toString keeps the leading slash, so "/F" matches the /F key; only that
                // key is compared against the requested name.
                if(key.toString().equals("/F")&&filespec.getAsString(key).toString().equals(adjunto)){
                    // The /EF entry holds an indirect reference, which is resolved here to the
                    // embedded stream object.
                    PRStream stream =
                            (PRStream)PdfReader.getPdfObject(refs.getAsIndirectObject(key));
                    String filename = filespec.getAsString(key).toString();
                    FileOutputStream fos = new FileOutputStream(archivoDestino(dir, filename));
                    try {
                        // PdfReader.getStreamBytes returns the stream's data with its filters
                        // decoded, so the written file holds the attachment's plain content.
                        fos.write(PdfReader.getStreamBytes(stream));
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            } else {
                // In "*" mode every /EF key is written, not only /F.
                PRStream stream =(PRStream)PdfReader.getPdfObject(refs.getAsIndirectObject(key));
                    String filename = filespec.getAsString(key).toString();
                    FileOutputStream fos = new FileOutputStream(archivoDestino(dir, filename));
                    try {
                        fos.write(PdfReader.getStreamBytes(stream));
                        fos.flush();
                    } finally {
                        fos.close();
                    }
            }
        }
    }
    /**
     * Both paths are made canonical so ".." and links are resolved before comparing.
     */
    private File archivoDestino(File dir, String filename) throws IOException {
        File base = new File(dir, "").getCanonicalFile();
        File destino = new File(dir, filename).getCanonicalFile();
        // Example: with dir "/out", the name "../x" resolves to "/x", which does not start with
        // "/out", so it is rejected; a name that resolves to "/out" itself, such as ".", is
        // rejected as well. Path.startsWith compares whole name parts, so "/outside" does not
        // count as inside "/out".
        if (destino.equals(base) || !destino.toPath().startsWith(base.toPath())) {
            throw new IOException("Nombre de archivo adjunto no valido: " + filename);
        }
        return destino;
    }
    /**
     * Appends to filespecs the /Names entries of the name tree node and of all its /Kids, in
     * order, so a tree split into /Kids reads as one array of name string and file spec pairs.
     */
    private PdfArray hojasArbolNombres(PdfDictionary nodo, PdfArray filespecs) {
        PdfArray hojas = nodo.getAsArray(PdfName.NAMES);
        for (int i = 0; hojas != null && i < hojas.size(); i++) {
            filespecs.add(hojas.getPdfObject(i));
        }
        PdfArray kids = nodo.getAsArray(PdfName.KIDS);
        // Kids are visited after the node's own entries and in array order, so the result keeps
        // the tree's left-to-right order.
        for (int i = 0; kids != null && i < kids.size(); i++) {
            hojasArbolNombres(kids.getAsDict(i), filespecs);
        }
        return filespecs;
    }
    public void obtenerListaAdjuntos(String src) throws IOException, DocumentException, KeyStoreException, GeneralSecurityException{
        String filename = "";
        PdfReader reader = new PdfReader(src);
        try {
            PdfDictionary root = reader.getCatalog();
            PdfDictionary names = root.getAsDict(PdfName.NAMES);
            if(names == null || names.getAsDict(PdfName.EMBEDDEDFILES) == null){
                return;
            }
            PdfDictionary embedded = names.getAsDict(PdfName.EMBEDDEDFILES);
            PdfArray filespecs = hojasArbolNombres(embedded, new PdfArray());
            int i = 0;            
            while (i < filespecs.size()) {
                // Entries are read as pairs of name and file spec, as in extraerArchivosAdjuntos,
                // and one line is printed per file spec.
                filename = obtenerNombreArchivoAdjunto(filespecs.getAsString(i++),filespecs.getAsDict(i++)) ;
                System.out.println(filename);
            }
        } finally {
            reader.close();
        }
    }
    protected String obtenerNombreArchivoAdjunto(PdfString name, PdfDictionary filespec)throws IOException, DocumentException, KeyStoreException, GeneralSecurityException {
        String filename = "";
        // The result comes only from the file spec's /F entry: "" when it has none, otherwise the
        // name followed by "|", so "a.txt" gives "a.txt|".
        for (PdfName key : filespec.getKeys()) {
            if(key.toString().equals("/F")){
                filename = filename + filespec.getAsString(key).toString()+ "|";
            }
        }
        return filename;
    }
    public static void main( String[] args )throws IOException, DocumentException, KeyStoreException, GeneralSecurityException{

        // With no arguments only the help hint is printed and the program exits.
        if(args.length<=0){
            System.out.println("\t ");
            System.out.println("Ayuda --> java -jar extraerAdjuntos.jar -h");
            System.out.println("\t ");
            System.exit(0);
        }
        if(args.length>0){
            for(String key: args){
                // A -h in any position, in any case, prints the usage and exits before any option
                // runs.
                if(key.toUpperCase().equals("-H")){
                    System.out.println("\t ");
                    System.out.println("MODO DE USO (argumentos):");
                    System.out.println("\t [1]  OPCIÓN (-l : listar archivos , -e : extraer un archivo, -t : extraer todos los archivos)");
                    System.out.println("\t [2]  RUTA DEL ARCHIVO PDF");
                    System.out.println("\t [3]  RUTA DIRECTORIO SALIDA (Opcional - sólo al extraer uno o todos los archivos adjuntos)");
                    System.out.println("\t [4]  NOMBRE DEL ARCHIVO A EXTRAER");
                    System.out.println("\t ");
                    System.exit(0);
                }
            }            
            // An option whose arguments are missing or empty does nothing, as with an unknown
            // option.
            if(args[0].toUpperCase().equals("-L")&&args.length>1&&!args[1].equals("")){
                extraerAdjuntos app = new extraerAdjuntos();
                app.obtenerListaAdjuntos(args[1]);
            }
            // -t needs the PDF path and the output folder; -e further below also needs the
            // attachment name as a fourth argument.
            if(args[0].toUpperCase().equals("-T")&&args.length>2&&!args[1].equals("")&&!args[2].equals("")){
                extraerAdjuntos app = new extraerAdjuntos();
                app.extraerArchivosAdjuntos(args[1],args[2],"");
            }
            if(args[0].toUpperCase().equals("-E")&&args.length>3&&!args[1].equals("")&&!args[2].equals("")&&!args[3].equals("")){
                extraerAdjuntos app = new extraerAdjuntos();
                app.extraerArchivosAdjuntos(args[1],args[2],args[3]);
            }
        }
    }
}
