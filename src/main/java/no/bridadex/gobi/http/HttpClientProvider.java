/*
 * Supplies one shared OkHttp client that combines HttpClientBuilder's timeouts with a socket
 * factory that tags network traffic for TrafficStats. getClient reads a constant from the nested
 * holder class. The client is therefore built on the first call, when the JVM initialises that
 * class, and the same instance is returned on every later call.
 */
package no.bridadex.gobi.http;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

/**
 * Class whose sole purpose is to provide an okhttp client that is used throughout
 * the app.
 */
public class HttpClientProvider
{
    /**
     * Returns a configured okhttp client, configured to our liking. Shared throughout the
     * app.
     *
     * @return a thread-safe singleton client
     * @see ClientHolder
     */
    public static OkHttpClient getClient()
    {
        return ClientHolder.CLIENT;
    }

    protected static SocketFactory createSocketFactory()
    {
        int tag = 1;
        // The thread that builds the factory is tagged once here, which is the thread running the
        // holder's initialisation.
        TrafficStats.setThreadStatsTag(tag);

        return new SocketFactory()
        {
            private final SocketFactory delegate = SocketFactory.getDefault();

            private Socket tagSocket(Socket socket)
            {
                // Each socket creation applies tag 1 again, to whichever thread asked for the
                // socket, so traffic from OkHttp's connection threads is attributed to that tag.
                TrafficStats.setThreadStatsTag(tag);
                return socket;
            }

            @Override
            public Socket createSocket() throws IOException
            {
                return tagSocket(delegate.createSocket());
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException, UnknownHostException
            {
                return tagSocket(delegate.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
            {
                return tagSocket(delegate.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException
            {
                return tagSocket(delegate.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
            {
                return tagSocket(delegate.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    /**
     * Efficient client holder with thread-safe construction.
     *
     * Lazily initialised.
     */
    private static final class ClientHolder
    {
        /**
         * Class initialisation runs once and is thread-safe under the JVM rules, so concurrent
         * first calls all see a single fully built client.
         */
        private static final OkHttpClient CLIENT = new HttpClientBuilder().build()
                .socketFactory(createSocketFactory())
                .build();

    }
}
