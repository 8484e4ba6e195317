/*
 * Serves HTTP on serverPort with Apache HttpCore, sending every request to GenericCommandHandler,
 * and advertises the service over mDNS. startServer sets the static RUNNING flag, then starts the
 * accept-loop thread and a separate mDNS registration thread. stopServer clears the flag and
 * closes the socket to break the blocking accept, then unregisters mDNS on another thread. The
 * serverSocket and mdnsServer fields are filled in by those background threads, not by the caller.
 */
package ch.ralvetro.pdjay.app.webservice;

import ch.ralvetro.pdjay.app.SongManager;
import ch.ralvetro.pdjay.app.UserManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer {

	/**
	 * The accept loop checks this flag once per connection, so clearing it alone does not unblock
	 * a waiting accept.
	 */
	public static boolean RUNNING = false;

	/**
	 * The same port is bound and advertised, so it must be set before startServer.
	 */
	public static int serverPort = 8080;

	private final static String ALL_PATTERN = "*";

	private BasicHttpProcessor httpproc = null;
	private BasicHttpContext httpContext = null;
	private HttpService httpService = null;
	private HttpRequestHandlerRegistry registry = null;
	private SongManager smgr;
	private UserManager umgr;
	
	private JmDNS mdnsServer;
	private ServerSocket serverSocket;

	public WebServer(SongManager smgr, UserManager umgr) {

		this.smgr = smgr;
		this.umgr = umgr;

		this.httpproc = new BasicHttpProcessor();
		this.httpContext = new BasicHttpContext();

		this.httpproc.addInterceptor(new ResponseServer());
		// Passing true lets this interceptor overwrite Content-Length or Transfer-Encoding headers
		// already set by the handler.
		this.httpproc.addInterceptor(new ResponseContent(true));
		this.httpproc.addInterceptor(new ResponseConnControl());
		this.httpproc.addInterceptor(new ResponseDate());

		this.registry = new HttpRequestHandlerRegistry();
		this.httpService = new HttpService(this.httpproc,
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory(), this.registry,
				new BasicHttpParams());

		// All http-requests are handled by GenericCommandHandler
		this.registry.register(ALL_PATTERN, new GenericCommandHandler(this.smgr, this.umgr));
	}

	public void startServer() {
		RUNNING = true;
		new WebServerThread().start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Registration runs off the caller's thread, so startServer returns without
					// waiting for the network lookup.
					mdnsServer = JmDNS.create(InetAddress.getLocalHost());
					ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.local.", "PDJay-Home", serverPort, "");
					mdnsServer.registerService(serviceInfo);
					
					System.out.println("mDNS registered");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		System.out.println("Webserver started...");
	}

	public void stopServer() {
		RUNNING = false;
		// This is null if stop runs before the server thread has opened the socket.
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// If registration has not finished, mdnsServer is still null and the exception
					// lands in the catch below.
					mdnsServer.unregisterAllServices();
					mdnsServer.close();
					System.out.println("mDNS unregistered");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		System.out.println("Webserver shutting down...");
	}

	private class WebServerThread extends Thread {

		public WebServerThread() {

		}

		public void run() {
			try {
				serverSocket = new ServerSocket(serverPort);
				serverSocket.setReuseAddress(true);
				System.out.println("Webserver running...");
				while (RUNNING) {
					try {
						// When stopServer closes the socket, accept throws; the inner catch
						// swallows it and the loop exits because RUNNING is false.
						Socket socket = serverSocket.accept();
						DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
						serverConnection.bind(socket, new BasicHttpParams());

						// Only one request is handled per connection, because the connection is
						// shut down right after it.
						try {
							// Process request
							WebServer.this.httpService.handleRequest(
									serverConnection, WebServer.this.httpContext);
						} finally {
							// Close connection, also when the request fails
							serverConnection.shutdown();
						}
					} catch (Exception e) {
					}
				}
				serverSocket.close();
				System.out.println("Webserver stopped...");
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The flag is also cleared when opening the socket fails, for example when the port is
			// taken, so it matches a stopped loop.
			RUNNING = false;
		}
	}

}
