/*
 * Serves server lists from the self data source, each entry carrying an online flag. The enabled
 * list is probed in parallel with TCP connects on a fixed pool of 12 threads, and the tasks are
 * collected as they finish. The full list is probed one entry at a time through the camera status
 * HTTP client. Both endpoints set the flag on the ServerConfig objects the service returns and
 * send back those same objects.
 */
package com.lordara.eboxjava.api;

import com.dtflys.forest.http.ForestResponse;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.http.CameraStatus;
import com.lordara.eboxjava.service.ServerService;
import com.lordara.eboxjava.util.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server")
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class ServerController {
    @Autowired
    private ServerService serverService;
    /**
     * Injected through the constructor, unlike serverService, which uses field injection; only the
     * full-list probe uses it.
     */
    private final CameraStatus cameraStatus;

    private final static int POOL_SIZE = 12;

    /**
     * Every request shares this pool, so at most 12 probes run at once across concurrent calls and
     * any further tasks wait in its queue.
     */
    ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);

    @GetMapping("/list")
    public Response<?> list() throws InterruptedException, IOException {
        // 启用的服务, 只有 mac 的由 ARP 表补上 ip
        List<ServerConfig> list = serverService.enableList();

        ArrayList<Future<ServerConfig>> futures = new ArrayList<>();
        ArrayList<ServerConfig> result = new ArrayList<>();

        for (ServerConfig serverConfig : list) {
            // A task marks the server online only if a TCP connect to ip and serverPort succeeds
            // within 3000 ms. A refused or timed-out connect marks it offline, and the socket is
            // closed in either case.
            FutureTask<ServerConfig> futureTask = new FutureTask<>(() -> {
                Socket s = new Socket();
                SocketAddress address = new InetSocketAddress(serverConfig.getIp(), serverConfig.getServerPort());
                try {
                    s.connect(address, 3000);
                    serverConfig.setOnline(s.isConnected());
                } catch (IOException e) {
                    serverConfig.setOnline(false);
                } finally {
                    try {
                        s.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return serverConfig;
            });

            pool.execute(futureTask);

            futures.add(futureTask);
        }

        // Polls the pending tasks until none are left. The result therefore holds entries in
        // completion order, not service order, and the request returns only after the slowest
        // probe ends.
        while (futures.size() > 0) {
            Iterator<Future<ServerConfig>> iterator = futures.iterator();
            while (iterator.hasNext()) {
                Future<ServerConfig> future = iterator.next();
                try {
                    if (future.isDone()) {
                        result.add(future.get());
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // 探测任务本身失败(如地址缺失、端口越界)时也移出, 否则外层循环不会结束
                    iterator.remove();
                    e.printStackTrace();
                }
            }
        }

        return Response.success(result);
    }

    @SuppressWarnings("unused")
    @GetMapping("/list/all")
    public Response<?> listOfAll() {
        List<ServerConfig> list = serverService.list();
        for (ServerConfig serverConfig : list) {
            // A server counts as online when an HTTP status request to host:serverPort returns
            // without error. Servers are checked one after another, so each slow host adds to the
            // response time.
            ForestResponse<String> response = cameraStatus.getCameraStatus(String.format("%s:%s",
                    serverConfig.getIp(), serverConfig.getServerPort()));
            if(!response.isError()){
                serverConfig.setOnline(true);
            }else {
                serverConfig.setOnline(false);
            }
        }
        return Response.success(list);
    }

    public ServerController(final CameraStatus cameraStatus) {
        this.cameraStatus = cameraStatus;
    }
}
