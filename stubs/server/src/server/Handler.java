// Stand-in for the app's backend server, which can't be had: one endpoint's handler.
package server;

/** Answers one API path; registered with StubServer.route(path, handler). */
public interface Handler {
    Response handle(Request r) throws Exception;
}
