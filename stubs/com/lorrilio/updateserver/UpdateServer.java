package com.lorrilio.updateserver;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;
import com.lorrilio.gamedev.engine.network.service.Pipe;
import com.lorrilio.gamedev.engine.network.tcp.TCPServer;
import com.lorrilio.packet.ClientService;
import com.lorrilio.packet.NetworkResponse;
import com.lorrilio.packet.ServerService;
import com.lorrilio.packet.SmartBookPacket.PConnectClient;
import com.lorrilio.smartbook.util.ChecksumUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * STAND-IN for the content update server, which can't be had: a small working replacement on the
 * project's own {@link TCPServer}. It serves one folder of update files for one project. The
 * folder's <code>update.properties</code> names the project (<code>kode_project</code>), its
 * version (<code>versi_project</code>), optionally <code>beta</code> (true/false), the lowest app
 * version served (<code>min_app_version</code>, as 1.0.0.7) and the names to delete
 * (<code>deleted</code>, comma separated); every other file in the folder is an update file.
 * <p>
 * Start: <code>java -cp target/classes com.lorrilio.updateserver.UpdateServer PORT FOLDER</code>
 */
public class UpdateServer implements ServerService {

    private final File folder;

    public UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        TCPServer server = new TCPServer(Integer.parseInt(args[0]));
        server.registerService(new UpdateServer(new File(args[1])), ServerService.class);
        server.startNetwork();
        System.out.println("Update server on " + server.getDetail() + " serving " + args[1]);
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(folder, "update.properties"));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    private File[] updateFiles() {
        File[] files = folder.listFiles();
        ArrayList<File> list = new ArrayList<File>();
        for (File f : files) if (f.isFile() && !f.getName().equals("update.properties")) list.add(f);
        File[] result = list.toArray(new File[0]);
        Arrays.sort(result);
        return result;
    }

    private static int compareVersion(int[] a, int[] b) {
        for (int i = 0; i < 4; i++) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return 0;
    }

    @Override
    public NetworkResponse checkVersion(BaseClient client, PConnectClient cc) throws IOException {
        Properties p = settings();
        NetworkResponse nr = new NetworkResponse();
        if (!p.getProperty("kode_project", "").equals(cc.KODE_PROJECT)) {
            nr.put("message", "Unknown project: " + cc.KODE_PROJECT);
            return nr;
        }
        String min = p.getProperty("min_app_version");
        if (min != null) {
            String[] parts = min.trim().split("\\.");
            int[] minVersion = new int[4];
            for (int i = 0; i < 4 && i < parts.length; i++) minVersion[i] = Integer.parseInt(parts[i]);
            int[] app = {cc.ANDROID_MAJOR_VERSION, cc.ANDROID_MINOR_VERSION, cc.ANDROID_BUILD_VERSION, cc.ANDROID_PATCH_VERSION};
            if (compareVersion(app, minVersion) < 0) {
                nr.put("message", "UPDATE CLIENT " + min.trim());
                return nr;
            }
        }
        int version = Integer.parseInt(p.getProperty("versi_project", "0").trim());
        if (version > cc.VERSION_PROJECT) {
            nr.put("update_available", String.valueOf(version));
            nr.put("beta_version", Boolean.parseBoolean(p.getProperty("beta", "false").trim()));
        }
        return nr;
    }

    /**
     * Pushes the update files to the client's {@link ClientService#update} (true, name, length,
     * bytes for each file, then false), then answers their MD5s and the names to delete.
     */
    @Override
    public NetworkResponse updateVersion(BaseClient client, PConnectClient cc) throws IOException {
        final File[] files = updateFiles();
        long total = 0;
        for (File f : files) total += f.length();
        ClientService remote = (ClientService) client.pullRemoteService(0, ClientService.class);
        remote.update(null, new Pipe() {
            @Override
            protected void processPipe(PipeReader reader, PipeWriter writer) throws IOException {
                ByteBuffer bb = ByteBuffer.allocate(64 * 1024);
                for (File f : files) {
                    writer.writeValues(bb, true, f.getName(), f.length());
                    InputStream in = new FileInputStream(f);
                    try {
                        for (int n; (n = in.read(bb.array())) > 0; ) {
                            bb.limit(n);
                            writer.write(bb);
                            bb.clear();
                        }
                    } finally {
                        in.close();
                    }
                }
                writer.writeValues(bb, false);
            }
        }, total);

        NetworkResponse nr = new NetworkResponse();
        ArrayList<String> checksums = new ArrayList<String>();
        try {
            for (File f : files) {
                String md5 = ChecksumUtil.getMD5Checksum(f);
                if (f.getName().equalsIgnoreCase("SmartBook.db")) nr.put("checksum_db", md5);
                else checksums.add(f.getName() + ":" + md5);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        nr.put("checksums_server", checksums.toArray(new String[0]));
        ArrayList<String> deleted = new ArrayList<String>();
        for (String name : settings().getProperty("deleted", "").split(",")) {
            if (name.trim().length() > 0) deleted.add(name.trim());
        }
        nr.put("list_deleted_names", deleted);
        return nr;
    }
}
