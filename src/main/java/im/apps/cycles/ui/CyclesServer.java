/*
 * Runs a JDK HttpServer with one context on /, and handle routes by path. /log/<name> serves a
 * file from the job logs directory and /viewer.html the page bundled on the classpath. /jobs and
 * /projects answer with JSON, and /stopServer replies and then releases the controller's stop
 * signal; anything else gets a 404. Every reply goes through answer, and close stops the server
 * without delay.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.logs.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves the job logs, the log viewer, the job and project lists, and /stopServer. */
public class CyclesServer implements Disposable
{
	public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
	{
		try
		{
			// Port 0 lets the system pick a free port, and the log line reports the port actually
			// bound, read back from the server.
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			CyclesServer cyclesServer = new CyclesServer(server, controller, projects, jobs);
			server.createContext("/", cyclesServer::handle);
			server.start();
			Log.info("Server " + name + " listens on port " + server.getAddress().getPort());
			return cyclesServer;
		}
		catch (IOException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private final HttpServer _server;
	private final CyclesController _controller;
	private final ProjectList _projects;
	private final JobsList _jobs;
	private final Gson _json = new Gson();

	private CyclesServer(HttpServer server, CyclesController controller, ProjectList projects, JobsList jobs)
	{
		_server = server;
		_controller = controller;
		_projects = projects;
		_jobs = jobs;
	}

	///////////////////////////////////////////////////////////////////////////

	private void handle(HttpExchange exchange) throws IOException
	{
		Log.loggerFor("rest").info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
		String path = exchange.getRequestURI().getPath();
		// Everything after /log/ is taken as the file name, e.g. /log/17.html asks for
		// jobLogsDir/17.html.
		if (path.startsWith("/log/"))
			answerWithLog(exchange, path.substring("/log/".length()));
		else if (path.equals("/viewer.html"))
			answerWithViewer(exchange);
		else if (path.equals("/jobs"))
			answer(exchange, 200, "application/json", _json.toJson(_jobs.all()).getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/projects"))
			answer(exchange, 200, "application/json", _json.toJson(_projects.getAllProjects()).getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/stopServer"))
		{
			// Replies before stopping; stop only releases callers blocked in waitForFinish and
			// does not close this server.
			answer(exchange, 200, "text/plain", "stopping".getBytes(StandardCharsets.UTF_8));
			_controller.stop();
		}
		else
			answerNotFound(exchange);
	}

	private void answerWithLog(HttpExchange exchange, String name) throws IOException
	{
		Filename log = _controller.configuration.jobLogsDir.slash(name);
		// Only a bare file name passes. A name such as ../x or a/b has a getName different from
		// itself, and a directory or a missing file fails isFile.
		if (new File(name).getName().equals(name) && log.asFile().isFile())
			answer(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(log.asFile().toPath()));
		else
			answerNotFound(exchange);
	}

	private void answerWithViewer(HttpExchange exchange) throws IOException
	{
		// The page is read from the root of the classpath.
		try (InputStream viewer = getClass().getResourceAsStream("/viewer.html"))
		{
			answer(exchange, 200, "text/html; charset=utf-8", viewer.readAllBytes());
		}
	}

	private static void answerNotFound(HttpExchange exchange) throws IOException
	{
		answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The exact byte length is announced before writing, so the whole body must then be
		// written before the stream closes.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@Override
	public void close()
	{
		// A zero delay stops the server at once, without waiting for exchanges still in progress.
		_server.stop(0);
	}
}
