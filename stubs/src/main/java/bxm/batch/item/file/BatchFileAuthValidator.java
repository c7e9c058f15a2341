// Stand-in for the framework's plug-in point that checks the authority over a batch file.
package bxm.batch.item.file;

public interface BatchFileAuthValidator {

    void validateFileAuth(String fileName);
}
