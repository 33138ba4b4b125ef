package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.rest.BennoRest;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class BennoStatsServlet extends HttpServlet {

	private static final org.apache.log4j.Logger LOGGER = Logger.getLogger(BennoAdminServlet.class);
    private final BennoRest bennoRest;
    private final Benno benno;
    private final IBennoConfig config;

  	public BennoStatsServlet(BennoRest bennoRest, Benno benno) {
  		this.bennoRest = bennoRest;
  		this.benno = benno;
  		this.config = this.bennoRest.getBennoConfig();
  	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	protected void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!request.getRemoteAddr().equals("127.0.0.1")) {
			LOGGER.info("Host "+request.getRemoteAddr()+" is not allowed to view stats!");
			return;
		}
		final JSONArray answer = new JSONArray();
    	// The archive list is generated anew from the configuration on every request.
    	for (IArchive aktArchive: new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true).getArchives()) {
    		final JSONObject archive = new JSONObject();
    		final IContainerGenerator containerGen = aktArchive.getContainerGenerator();
    		// An error in one archive is logged, and that archive is still added with whatever
    		// fields were set before the failure, for example only its name.
    		try {
	        archive.putOnce("name", aktArchive.getIdentifier());
	        final JSONArray containers = new JSONArray();
	        for (IContainer container: containerGen.getContainers()) {
	          JSONObject aktContainer = new JSONObject();
	          aktContainer.putOnce("name", container.getIdentifier());
	          // numDocs is Lucene's count of live documents in the index reader, so deleted
	          // documents are not counted.
	          aktContainer.putOnce("mailCount", BennoSearcherManager.getInstance(this.config.getBennoRestConfig().getIndexCacheTTL()).getSearcher(container).getIndexReader().numDocs());
	          containers.put(aktContainer);
	        }
	        archive.put("containers", containers);
	        archive.put("containerCount", containers.length());
    		} catch (Exception ex) {
    			LOGGER.error("Unexcpeted excpetion:  "+ex);
    		}
    		answer.put(archive);
    	}
		try 
		{
			// Headers are set only after all archives are collected, and a failure while writing
			// is only logged.
			response.setContentType("application/json; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			answer.write(response.getWriter());
		} catch (Exception ex ) {
			LOGGER.error("Unexcpeted excpetion:  "+ex);
		}
	}
}
