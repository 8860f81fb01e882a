/*
 * Builds a map from MAC address to IPv4 address out of the operating system's ARP table and keeps
 * the latest result for getMacMap. On Linux macScan parses /proc/net/arp, and on Windows it runs
 * arp -a and parses its Chinese-language output. Both sources give keys with separators removed
 * and upper-cased, such as AABBCCDDEEFF. On Linux only, updateArpTab runs an nmap ping sweep over
 * the local /24 network, drains its output on a small thread pool and waits for it to end.
 */
package com.lordara.eboxjava.macscan;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description : 局域网设备扫描
 */
@Component
public class MacScan {
    
    private static final Logger log = LoggerFactory.getLogger(MacScan.class);
    /**
     * Null until macScan first runs; each scan replaces it with a new map rather than merging.
     */
    private Map<String, String> macMap = null;
    /**
     * At most two reader threads and ten queued tasks; past that, AbortPolicy makes submit throw
     * RejectedExecutionException.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10),
            r -> new Thread(r, "缓冲区读取"), new ThreadPoolExecutor.AbortPolicy());

    
    public void macScan() throws IOException {
        Map<String, String> macIpMap = new HashMap<>();
        // On any other OS the map stays empty but still replaces macMap.
        if (isLinux()) {
            // 读取arp表 读取mac、ip数据
            String arpPath = "/proc/net/arp";
            FileReader fileReader = new FileReader(new File(arpPath));
            Scanner scanner = new Scanner(fileReader);
            // Skips the column-header line.
            scanner.nextLine();
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                String[] strings = line.split(" +");
                macIpMap.put(strings[3].replace(":", "").toUpperCase(), strings[0]);
            }
        } else if (isWindows()) {
            // 解析 arp -a 的输出，只取类型为静态或动态的行：IP地址 物理地址 类型
            Runtime runtime = Runtime.getRuntime();
            Process exec = runtime.exec("arp -a");
            InputStream inputStream = exec.getInputStream();
            // Decodes the output as GBK so the Chinese type words can be matched.
            Scanner scanner = new Scanner(inputStream, "GBK");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (line.endsWith("静态") || line.endsWith("动态")) {
                    String[] strings = line.split(" +");
                    macIpMap.put(strings[1].replace("-", "").toUpperCase(), strings[0]);
                }
            }
        }
        log.info("扫描完毕, {}", JSON.toJSONString(macIpMap));
        macMap = macIpMap;
    }
    
    public boolean isTargetOs(String osName) {
        // Case-insensitive substring test, so an os.name of "Windows 10" matches "windows".
        return System.getProperty("os.name").toUpperCase().contains(osName.toUpperCase());
    }
    
    public boolean isLinux() {
        return isTargetOs("linux");
    }
    
    public boolean isWindows() {
        return isTargetOs("windows");
    }
    
    public Map<String, String> getMacMap() {
        return macMap;
    }
    
    /**
     * 自动更新局域网设备ARP表
     */
    public void updateArpTab() throws IOException {
        String address = Inet4Address.getLocalHost().getHostAddress();
        if (isLinux()) {
            Process process = Runtime.getRuntime().exec(String.format("nmap -sP %s/24", address));
            try {
                // Output is drained on a pool thread before waitFor, since a child whose pipe
                // buffer fills would block and never exit.
                readBuffer(process);
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void readBuffer(Process pro) {
        executorService.submit(() -> {
            try {
                InputStream in = pro.getInputStream();
                byte[] bytes = new byte[1024];
                while (in.read(bytes) != -1) {
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }
}
