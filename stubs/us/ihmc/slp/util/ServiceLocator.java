// Stands in for us.ihmc.slp.util.ServiceLocator (SLP service registration and lookup).
// This replacement works among the programs of this machine: each registration is a one-line
// file in a registry directory (system property slp.registry.dir, default
// <java.io.tmpdir>/slp-registry-<user>), with its scopes, expiry time and the registering
// process id. Lookups drop expired registrations and those of processes no longer running.
package us.ihmc.slp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServiceLocator
{
    public static final String DEFAULT_SCOPE = "DEFAULT";

    private static volatile boolean _online = true;

    public void setOnlineMode(boolean online)
    {
        _online = online;
    }

    public static File getRegistryDir()
    {
        String dir = System.getProperty("slp.registry.dir");
        if (dir == null)
            dir = new File(System.getProperty("java.io.tmpdir"), "slp-registry-" + System.getProperty("user.name")).getPath();
        return new File(dir);
    }

    /**
     * Registers (or renews) a service in the given scopes for lifetimeSecs seconds.
     */
    public static void register(ServiceInfo serviceInfo, Vector scopes, int lifetimeSecs) throws IOException
    {
        File dir = getRegistryDir();
        dir.mkdirs();
        StringBuilder sc = new StringBuilder();
        for (int i = 0; scopes != null && i < scopes.size(); i++)
            sc.append(i > 0 ? "," : "").append(scopes.get(i));
        String line = serviceInfo.encode() + "&_scopes=" + java.net.URLEncoder.encode(sc.toString(), StandardCharsets.UTF_8)
            + "&_expires=" + (System.currentTimeMillis() + lifetimeSecs * 1000L) + "&_pid=" + ProcessHandle.current().pid();
        File file = fileOf(serviceInfo);
        File tmp = File.createTempFile("reg", ".tmp", dir);
        Files.write(tmp.toPath(), line.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static void deregister(ServiceInfo serviceInfo)
    {
        fileOf(serviceInfo).delete();
    }

    public static Enumeration getListOfServices(String serviceType)
    {
        return getListOfServices(serviceType, scopeVector(System.getProperty("net.slp.useScopes", DEFAULT_SCOPE)));
    }

    /**
     * The live services of the type registered in at least one of the scopes (any scope if
     * scopes is null). Empty while offline.
     */
    public static Enumeration getListOfServices(String serviceType, Vector scopes)
    {
        Vector result = new Vector();
        File[] files = getRegistryDir().listFiles();
        if (!_online || files == null)
            return result.elements();
        long now = System.currentTimeMillis();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().endsWith(".reg"))
                continue;
            try {
                String line = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
                long expires = Long.parseLong(field(line, "_expires"));
                long pid = Long.parseLong(field(line, "_pid"));
                if (expires < now || !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                    files[i].delete();
                    continue;
                }
                ServiceInfo si = ServiceInfo.decode(line);
                if (!si.getServiceType().equals(serviceType))
                    continue;
                Vector registered = scopeVector(field(line, "_scopes"));
                boolean inScope = scopes == null;
                for (int j = 0; !inScope && j < registered.size(); j++)
                    inScope = scopes.contains(registered.get(j));
                if (inScope)
                    result.add(si);
            } catch (Exception e) {
                // a registration being replaced, or not one of ours
            }
        }
        return result.elements();
    }

    private static File fileOf(ServiceInfo serviceInfo)
    {
        String name = serviceInfo.getKey().replaceAll("[^A-Za-z0-9.]", "_");
        return new File(getRegistryDir(), name + ".reg");
    }

    private static String field(String line, String name)
    {
        for (StringTokenizer st = new StringTokenizer(line.trim(), "&"); st.hasMoreTokens();) {
            String pair = st.nextToken();
            if (pair.startsWith(name + "="))
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static Vector scopeVector(String list)
    {
        Vector v = new Vector();
        for (StringTokenizer st = new StringTokenizer(list, ", "); st.hasMoreTokens();)
            v.add(st.nextToken());
        return v;
    }
}
