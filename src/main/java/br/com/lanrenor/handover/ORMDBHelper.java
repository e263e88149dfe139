/*
 * Keeps the app's SQLite database through ORMLite and hands out typed DAOs for its entity classes.
 * When the file is new, onCreate builds the schema, and when DATABASE_VERSION rises, onUpgrade
 * drops the schema and rebuilds it. Package-level helpers create, drop or empty tables on the
 * inherited connectionSource. Callers normally take the shared instance from getHelper, then ask a
 * getter for a DAO, which is built on first use and cached in a field until close clears it.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Despesas;
import br.com.lanrenor.handover.bean.DespesasMotivo;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.Extrato;
import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Message;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Receita;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.User;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.FormatoResposta;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.bean.survey.OpcaoResposta;
import br.com.lanrenor.handover.bean.survey.Pergunta;
import br.com.lanrenor.handover.bean.survey.Resposta;
import br.com.lanrenor.handover.bean.survey.Section;
import br.com.lanrenor.handover.bean.survey.TipoPergunta;
import br.com.lanrenor.handover.entity.ClienteEndereco;
import br.com.lanrenor.handover.entity.MotivoDevolucao;
import br.com.lanrenor.handover.entity.RegistroVisita;
import br.com.lanrenor.handover.entity.RotaCliente;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Subclasses OrmLiteSqliteOpenHelper, so the platform open helper decides when onCreate and
 * onUpgrade run, comparing DATABASE_VERSION with the version stored in the file. Moving
 * DATABASE_VERSION from 2 to 3 makes the next open call onUpgrade(db, cs, 2, 3), which wipes and
 * recreates every table it lists.
 */
public class ORMDBHelper extends OrmLiteSqliteOpenHelper {
	// name of the database file
	private static final String DATABASE_NAME = "Handover.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 2;

	/**
	 * DAO caches, each null until its getter first runs. getRuntimeExceptionDao wraps checked
	 * SQLExceptions in unchecked exceptions, so callers of these DAOs need no throws clauses.
	 */
	private RuntimeExceptionDao<RegistroVisita, Integer> registroVisitaDao = null;
	private RuntimeExceptionDao<RotaCliente, Integer> rotaClienteDao = null;

	private RuntimeExceptionDao<Despesas, Integer> despesasDao = null;
	private RuntimeExceptionDao<StatusTracker, Integer> statusTrackerDao = null;
	private RuntimeExceptionDao<Visita, Integer> visitaDao = null;
	private RuntimeExceptionDao<StatusDocumento, Integer> statusDocumentoDao = null;
	private RuntimeExceptionDao<DespesasMotivo, Integer> despesasMotivoDao = null;
	private RuntimeExceptionDao<Receita, Integer> receitasDao = null;
	private RuntimeExceptionDao<Extrato, Integer> extratosDao = null;
	private RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = null;
	private RuntimeExceptionDao<Documento, Integer> documentoDao = null;
	private RuntimeExceptionDao<Rota, Integer> rotaDao = null;
	private RuntimeExceptionDao<Formulario, Integer> formularioDao = null;
	private RuntimeExceptionDao<Pergunta, Integer> perguntaDao = null;
	private RuntimeExceptionDao<OpcaoResposta, Integer> opcaoRespostaDao = null;
	private RuntimeExceptionDao<Resposta, Integer> respostaDao = null;
	private RuntimeExceptionDao<Section, Integer> sectionDao = null;

	private RuntimeExceptionDao<FormatoResposta, Integer> formatoRespostaDao = null;
	private RuntimeExceptionDao<FormularioAplicado, Integer> formularioAplicadoDao = null;
	private RuntimeExceptionDao<HToken, Integer> tokenDao = null;
	private RuntimeExceptionDao<Pessoa, Integer> pessoaDao = null;
	private RuntimeExceptionDao<User, Integer> userDao = null;
	private RuntimeExceptionDao<Corrida, Integer> corridaDao = null;
	private RuntimeExceptionDao<Message, Integer> messageDao = null;
	private RuntimeExceptionDao<NotificaCorrida, Integer> notificaCorridaDao = null;
	private RuntimeExceptionDao<DistMotoCorrida, Integer> distMotoCorridaDao = null;
	/**
	 * Process-wide shared helper, set by the first getHelper call and kept for the life of the
	 * process.
	 */
	private static ORMDBHelper instance;

	/**
	 * Synchronized, so two threads calling at the same time cannot build two helpers. Only the
	 * Context from the first call is used, and later calls return that same helper whatever
	 * Context they pass.
	 */
	public static synchronized ORMDBHelper getHelper(Context context) {
		if (instance == null)
			instance = new ORMDBHelper(context);

		return instance;
	}
	/**
	 * Public, so code can also build a separate helper that bypasses the shared instance and keeps
	 * its own DAO caches over the same file.
	 */
	public ORMDBHelper(Context context) {
		// The raw resource ormlite_config is ORMLite's table configuration file, which lets DAOs
		// be built from that file instead of reading the entity annotations by reflection at
		// runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		Log.i("ORM Constructor", "Construtor"+context.getClass().getName());
	}

	/**
	 * Can be called repeatedly: tables that already exist are left as they are, with their rows
	 * and their current columns, and only missing ones are created. Changes to an existing
	 * entity's fields are not applied here.
	 */
	void createIfNotExistAllTables() {
		try {
			TableUtils.createTableIfNotExists(connectionSource, StatusTracker.class);
			TableUtils.createTableIfNotExists(connectionSource, StatusDocumento.class);
			TableUtils.createTableIfNotExists(connectionSource, DespesasMotivo.class);
			TableUtils.createTableIfNotExists(connectionSource, Receita.class);
			TableUtils.createTableIfNotExists(connectionSource, Extrato.class);
			TableUtils.createTableIfNotExists(connectionSource, StatusRegistrado.class);
			TableUtils.createTableIfNotExists(connectionSource, Rota.class);
			TableUtils.createTableIfNotExists(connectionSource, Despesas.class);
			TableUtils.createTableIfNotExists(connectionSource, Visita.class);
			TableUtils.createTableIfNotExists(connectionSource, Documento.class);
			TableUtils.createTableIfNotExists(connectionSource, RotaCliente.class);
			TableUtils.createTableIfNotExists(connectionSource, RegistroVisita.class);
			TableUtils.createTableIfNotExists(connectionSource, ClienteEndereco.class);
			TableUtils.createTableIfNotExists(connectionSource, MotivoDevolucao.class);
			TableUtils.createTableIfNotExists(connectionSource, Formulario.class);
			TableUtils.createTableIfNotExists(connectionSource, FormularioAplicado.class);

			TableUtils.createTableIfNotExists(connectionSource, TipoPergunta.class);
			TableUtils.createTableIfNotExists(connectionSource, Pergunta.class);
			TableUtils.createTableIfNotExists(connectionSource, OpcaoResposta.class);
			TableUtils.createTableIfNotExists(connectionSource, Resposta.class);
			TableUtils.createTableIfNotExists(connectionSource, Section.class);
			TableUtils.createTableIfNotExists(connectionSource, FormatoResposta.class);
			TableUtils.createTableIfNotExists(connectionSource, HToken.class);
			TableUtils.createTableIfNotExists(connectionSource, Pessoa.class);
			TableUtils.createTableIfNotExists(connectionSource, User.class);
			TableUtils.createTableIfNotExists(connectionSource, Corrida.class);
			TableUtils.createTableIfNotExists(connectionSource, Message.class);
			TableUtils.createTableIfNotExists(connectionSource, NotificaCorrida.class);
			TableUtils.createTableIfNotExists(connectionSource, DistMotoCorrida.class);
		} catch (SQLException e) {
			// All the calls share one try, so a failure on any table skips every table after it,
			// and the caller is not told, because the exception is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Every listed table goes, with all its rows. Afterwards the helper needs createAllTables or
	 * createIfNotExistAllTables before those DAOs can read or write.
	 */
	void dropAllTables() {
		try {
			// The true argument tells ORMLite to ignore errors, so a table that is already absent
			// does not raise an exception and does not stop the tables that follow.
			TableUtils.dropTable(connectionSource, StatusTracker.class, true);
			TableUtils.dropTable(connectionSource, StatusDocumento.class, true);
			TableUtils.dropTable(connectionSource, DespesasMotivo.class, true);
			TableUtils.dropTable(connectionSource, Receita.class, true);
			TableUtils.dropTable(connectionSource, Extrato.class, true);
			TableUtils.dropTable(connectionSource, StatusRegistrado.class, true);
			TableUtils.dropTable(connectionSource, Rota.class, true);
			TableUtils.dropTable(connectionSource, Despesas.class, true);
			TableUtils.dropTable(connectionSource, Visita.class, true);
			TableUtils.dropTable(connectionSource, Documento.class, true);
			TableUtils.dropTable(connectionSource, RotaCliente.class, true);
			TableUtils.dropTable(connectionSource, RegistroVisita.class, true);
			TableUtils.dropTable(connectionSource, ClienteEndereco.class, true);
			TableUtils.dropTable(connectionSource, MotivoDevolucao.class, true);
			TableUtils.dropTable(connectionSource, Formulario.class, true);
			TableUtils.dropTable(connectionSource, TipoPergunta.class, true);
			TableUtils.dropTable(connectionSource, Pergunta.class, true);
			TableUtils.dropTable(connectionSource, OpcaoResposta.class, true);
			TableUtils.dropTable(connectionSource, Resposta.class, true);
			TableUtils.dropTable(connectionSource, Section.class, true);
			TableUtils.dropTable(connectionSource, FormatoResposta.class, true);
			TableUtils.dropTable(connectionSource, FormularioAplicado.class, true);
			TableUtils.dropTable(connectionSource, Pessoa.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Corrida.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, NotificaCorrida.class, true);
			TableUtils.dropTable(connectionSource, DistMotoCorrida.class, true);


		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Empties the table by dropping and recreating it, not by deleting rows. The new table also
	 * takes the entity's current column definition, and SQLite generated ids start over.
	 */
	void truncateStatusTracker() {
		try {
			// The drop ignores a missing table, so this also works when the table was never
			// created.
			TableUtils.dropTable(connectionSource, StatusTracker.class, true);
			// Uses createTable rather than createTableIfNotExists, which is correct only because
			// the drop just above removed any existing table.
			TableUtils.createTable(connectionSource, StatusTracker.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same drop-and-recreate pattern as truncateStatusTracker, applied to the HToken table. Any
	 * DAO already cached for it keeps working, because the table name does not change.
	 */
	void truncateToken() {
		try {
			TableUtils.dropTable(connectionSource, HToken.class, true);
			TableUtils.createTable(connectionSource, HToken.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Drop-and-recreate of the Pessoa table. A failure is only printed, so the table can be left
	 * absent if the drop succeeds and the create fails.
	 */
	void truncatePessoa() {
		try {
			TableUtils.dropTable(connectionSource, Pessoa.class, true);
			TableUtils.createTable(connectionSource, Pessoa.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Drop-and-recreate of the NotificaCorrida table.
	 */
	void truncateNotificacao() {
		try {
			TableUtils.dropTable(connectionSource, NotificaCorrida.class, true);
			TableUtils.createTable(connectionSource, NotificaCorrida.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate of the StatusDocumento table.
	 */
	void truncateStatusDocumentos() {
		try {
			TableUtils.dropTable(connectionSource, StatusDocumento.class, true);
			TableUtils.createTable(connectionSource, StatusDocumento.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Drop-and-recreate of the DespesasMotivo table.
	 */
	void truncateDespesasMotivo() {
		try {
			TableUtils.dropTable(connectionSource, DespesasMotivo.class, true);
			TableUtils.createTable(connectionSource, DespesasMotivo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate of the Extrato table.
	 */
	void truncateExtrato() {
		try {
			TableUtils.dropTable(connectionSource, Extrato.class, true);
			TableUtils.createTable(connectionSource, Extrato.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Meant for use after dropAllTables. The first group uses plain createTable, which raises an
	 * error if a table already exists, while the last group uses createTableIfNotExists.
	 */
	void createAllTables() {
		try {
			// If this or any later createTable hits an existing table, the exception ends the
			// whole try, so no table after it is created.
			TableUtils.createTable(connectionSource, StatusTracker.class);
			TableUtils.createTable(connectionSource, StatusDocumento.class);
			TableUtils.createTable(connectionSource, DespesasMotivo.class);
			TableUtils.createTable(connectionSource, Receita.class);
			TableUtils.createTable(connectionSource, Extrato.class);
			TableUtils.createTable(connectionSource, StatusRegistrado.class);
			TableUtils.createTable(connectionSource, Rota.class);
			TableUtils.createTable(connectionSource, Despesas.class);
			TableUtils.createTable(connectionSource, Visita.class);
			TableUtils.createTable(connectionSource, Documento.class);
			TableUtils.createTable(connectionSource, RotaCliente.class);
			TableUtils.createTable(connectionSource, RegistroVisita.class);
			TableUtils.createTable(connectionSource, ClienteEndereco.class);
			TableUtils.createTable(connectionSource, MotivoDevolucao.class);
			TableUtils.createTable(connectionSource, Formulario.class);
			TableUtils.createTable(connectionSource, TipoPergunta.class);
			TableUtils.createTable(connectionSource, Pergunta.class);
			TableUtils.createTable(connectionSource, OpcaoResposta.class);
			TableUtils.createTable(connectionSource, Resposta.class);
			TableUtils.createTable(connectionSource, Section.class);
			TableUtils.createTable(connectionSource, FormatoResposta.class);
			TableUtils.createTable(connectionSource, FormularioAplicado.class);
			TableUtils.createTable(connectionSource, Pessoa.class);
			// From here on the calls tolerate existing tables, so a run that reaches them never
			// fails on these six, whether or not they survived an earlier drop.
			TableUtils.createTableIfNotExists(connectionSource, HToken.class);
			TableUtils.createTableIfNotExists(connectionSource, User.class);
			TableUtils.createTableIfNotExists(connectionSource, Corrida.class);
			TableUtils.createTableIfNotExists(connectionSource, Message.class);
			TableUtils.createTableIfNotExists(connectionSource, NotificaCorrida.class);
			TableUtils.createTableIfNotExists(connectionSource, DistMotoCorrida.class);
		} catch (SQLException e) {
			// The failure is logged and swallowed, so the caller carries on with a partly built
			// schema.
			Log.e(ORMDBHelper.class.getName(), "Can't create tables", e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs once when the open helper finds a database with no stored version, for example on first
	 * install or after the app data is cleared. Every table is created with plain createTable
	 * because the file is empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created one by one inside the open helper's transaction, so a failure rolls
		// back the tables created so far and the next open runs onCreate again.
		try {
			Log.i(ORMDBHelper.class.getName(), "onCreate");
			// Creation order differs slightly from the other helpers, for example Documento comes
			// before Rota here. The calls create separate tables, and nothing in this file ties
			// one table to another.
			TableUtils.createTable(connectionSource, StatusTracker.class);
			TableUtils.createTable(connectionSource, StatusDocumento.class);
			TableUtils.createTable(connectionSource, DespesasMotivo.class);
			TableUtils.createTable(connectionSource, Receita.class);
			TableUtils.createTable(connectionSource, Extrato.class);
			TableUtils.createTable(connectionSource, StatusRegistrado.class);
			TableUtils.createTable(connectionSource, Documento.class);
			TableUtils.createTable(connectionSource, Rota.class);
			TableUtils.createTable(connectionSource, Despesas.class);
			TableUtils.createTable(connectionSource, Visita.class);
			TableUtils.createTable(connectionSource, RotaCliente.class);
			TableUtils.createTable(connectionSource, RegistroVisita.class);
			TableUtils.createTable(connectionSource, ClienteEndereco.class);
			TableUtils.createTable(connectionSource, MotivoDevolucao.class);
			TableUtils.createTable(connectionSource, Formulario.class);
			TableUtils.createTable(connectionSource, TipoPergunta.class);
			TableUtils.createTable(connectionSource, Pergunta.class);
			TableUtils.createTable(connectionSource, OpcaoResposta.class);
			TableUtils.createTable(connectionSource, Resposta.class);
			TableUtils.createTable(connectionSource, Section.class);
			TableUtils.createTable(connectionSource, FormatoResposta.class);
			TableUtils.createTable(connectionSource, FormularioAplicado.class);
			TableUtils.createTable(connectionSource, Pessoa.class);
			TableUtils.createTable(connectionSource, HToken.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Corrida.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, NotificaCorrida.class);
			TableUtils.createTable(connectionSource, DistMotoCorrida.class);
		} catch (android.database.SQLException e) {
			Log.e(ORMDBHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// insert two empty RotaCliente rows into the new database
		RuntimeExceptionDao<RotaCliente, Integer> dao = getRotaClienteDao();
		// Read only for the log line below and never stored in any row.
		long millis = System.currentTimeMillis();
		// create some entries in the onCreate
		RotaCliente rotaCliente = new RotaCliente();
		// The DAO comes from getRotaClienteDao, so it is cached in rotaClienteDao while this
		// method is still running. Each create inserts a RotaCliente holding only its default
		// field values.
		dao.create(rotaCliente);
		rotaCliente = new RotaCliente();
		dao.create(rotaCliente);
		Log.i(ORMDBHelper.class.getName(), "created new entries in onCreate: " + millis);
	}

	/**
	 * Throws away all local data: every listed table is dropped, and then onCreate rebuilds the
	 * schema and inserts its two RotaCliente rows. The version numbers passed in are not used, so
	 * any version change takes the same path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(ORMDBHelper.class.getName(), "onUpgrade");
			// Drops pass true to ignore errors, so a table the old schema never had does not stop
			// the upgrade.
			TableUtils.dropTable(connectionSource, StatusTracker.class, true);
			TableUtils.dropTable(connectionSource, StatusDocumento.class, true);
			TableUtils.dropTable(connectionSource, DespesasMotivo.class, true);
			TableUtils.dropTable(connectionSource, Receita.class, true);
			TableUtils.dropTable(connectionSource, Extrato.class, true);
			TableUtils.dropTable(connectionSource, StatusRegistrado.class, true);
			TableUtils.dropTable(connectionSource, Rota.class, true);
			TableUtils.dropTable(connectionSource, Despesas.class, true);
			TableUtils.dropTable(connectionSource, Visita.class, true);
			TableUtils.dropTable(connectionSource, Documento.class, true);
			TableUtils.dropTable(connectionSource, RotaCliente.class, true);
			TableUtils.dropTable(connectionSource, RegistroVisita.class, true);
			TableUtils.dropTable(connectionSource, ClienteEndereco.class, true);
			TableUtils.dropTable(connectionSource, MotivoDevolucao.class, true);
			TableUtils.dropTable(connectionSource, Formulario.class, true);
			TableUtils.dropTable(connectionSource, TipoPergunta.class, true);
			TableUtils.dropTable(connectionSource, Pergunta.class, true);
			TableUtils.dropTable(connectionSource, OpcaoResposta.class, true);
			TableUtils.dropTable(connectionSource, Resposta.class, true);
			TableUtils.dropTable(connectionSource, Section.class, true);
			TableUtils.dropTable(connectionSource, FormatoResposta.class, true);
			TableUtils.dropTable(connectionSource, FormularioAplicado.class, true);
			TableUtils.dropTable(connectionSource, Pessoa.class, true);
			TableUtils.dropTable(connectionSource, HToken.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Corrida.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, NotificaCorrida.class, true);
			TableUtils.dropTable(connectionSource, DistMotoCorrida.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (android.database.SQLException e) {
			// An unchecked error from the drops or from the nested onCreate is logged and
			// rethrown, so the open fails. A RuntimeException wrapped by onCreate is not caught
			// here and propagates.
			Log.e(ORMDBHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			// A checked SQLException from a drop is only printed. onCreate is then skipped, and
			// the open can finish with some tables missing.
			e.printStackTrace();
		}
	}

	/**
	 * All the getters below follow this lazy pattern: build the DAO on the first call, then return
	 * the cached field. They are not synchronized, so two threads racing on the first call may
	 * each build a DAO and the last assignment stays.
	 */
	public RuntimeExceptionDao<RegistroVisita, Integer> getRegistroVisitaDao() {
		if (registroVisitaDao == null) {
			registroVisitaDao = getRuntimeExceptionDao(RegistroVisita.class);
		}
		return registroVisitaDao;
	}

	public RuntimeExceptionDao<StatusTracker, Integer> getStatusTrackerDao() {
		if (statusTrackerDao == null) {
			statusTrackerDao = getRuntimeExceptionDao(StatusTracker.class);
		}
		return statusTrackerDao;
	}

	public RuntimeExceptionDao<Visita, Integer> getVisitaDao() {
		if (visitaDao == null) {
			visitaDao = getRuntimeExceptionDao(Visita.class);
		}
		return visitaDao;
	}

	public RuntimeExceptionDao<Rota, Integer> getRotaDao() {
		if (rotaDao == null) {
			rotaDao = getRuntimeExceptionDao(Rota.class);
		}
		return rotaDao;
	}

	public RuntimeExceptionDao<Despesas, Integer> getDespesasDao() {
		if (despesasDao == null) {
			despesasDao = getRuntimeExceptionDao(Despesas.class);
		}
		return despesasDao;
	}

	public RuntimeExceptionDao<Receita, Integer> getReceitasDao() {
		if (receitasDao == null) {
			receitasDao = getRuntimeExceptionDao(Receita.class);
		}
		return receitasDao;
	}

	public RuntimeExceptionDao<Extrato, Integer> getExtratosDao() {
		if (extratosDao == null) {
			extratosDao = getRuntimeExceptionDao(Extrato.class);
		}
		return extratosDao;
	}

	/**
	 * The field is named tokenDao while the getter and entity use HToken.
	 */
	public RuntimeExceptionDao<HToken, Integer> getHTokenDao() {
		if (tokenDao == null) {
			tokenDao = getRuntimeExceptionDao(HToken.class);
		}
		return tokenDao;
	}

	public RuntimeExceptionDao<Pessoa, Integer> getPessoaDao() {
		if (pessoaDao == null) {
			pessoaDao = getRuntimeExceptionDao(Pessoa.class);
		}
		return pessoaDao;
	}

	public RuntimeExceptionDao<User, Integer> getUserDao() {
		if (userDao == null) {
			userDao = getRuntimeExceptionDao(User.class);
		}
		return userDao;
	}

	public RuntimeExceptionDao<Corrida, Integer> getCorridaDao() {
		if (corridaDao == null) {
			corridaDao = getRuntimeExceptionDao(Corrida.class);
		}
		return corridaDao;
	}

	public RuntimeExceptionDao<Message, Integer> getMessageDao() {
		if (messageDao == null) {
			messageDao = getRuntimeExceptionDao(Message.class);
		}
		return messageDao;
	}

	public RuntimeExceptionDao<NotificaCorrida, Integer> getNotificaCorridaDao() {
		if (notificaCorridaDao == null) {
			notificaCorridaDao = getRuntimeExceptionDao(NotificaCorrida.class);
		}
		return notificaCorridaDao;
	}

	public RuntimeExceptionDao<DistMotoCorrida, Integer> getDistMotoCorridaDao() {
		if (distMotoCorridaDao == null) {
			distMotoCorridaDao = getRuntimeExceptionDao(DistMotoCorrida.class);
		}
		return distMotoCorridaDao;
	}

	public RuntimeExceptionDao<RotaCliente, Integer> getRotaClienteDao() {
		if (rotaClienteDao == null) {
			rotaClienteDao = getRuntimeExceptionDao(RotaCliente.class);
		}
		return rotaClienteDao;
	}

	public RuntimeExceptionDao<StatusDocumento, Integer> getStatusDocumentoDao() {
		if (statusDocumentoDao == null) {
			statusDocumentoDao = getRuntimeExceptionDao(StatusDocumento.class);
		}
		return statusDocumentoDao;
	}

	public RuntimeExceptionDao<DespesasMotivo, Integer> getDespesasMotivoDao() {
		if (despesasMotivoDao == null) {
			despesasMotivoDao = getRuntimeExceptionDao(DespesasMotivo.class);
		}
		return despesasMotivoDao;
	}

	public RuntimeExceptionDao<Documento, Integer> getDocumentoDao() {
		if (documentoDao == null) {
			documentoDao = getRuntimeExceptionDao(Documento.class);
		}
		return documentoDao;
	}

	public RuntimeExceptionDao<StatusRegistrado, Integer> getStatusRegistradoDao() {
		if (statusRegistradoDao == null) {
			statusRegistradoDao = getRuntimeExceptionDao(StatusRegistrado.class);
		}
		return statusRegistradoDao;
	}

	public RuntimeExceptionDao<Formulario, Integer> getFormularioDao() {
		if (formularioDao == null) {
			formularioDao = getRuntimeExceptionDao(Formulario.class);
		}
		return formularioDao;
	}

	public RuntimeExceptionDao<Pergunta, Integer> getPerguntaDao() {
		if (perguntaDao == null) {
			perguntaDao = getRuntimeExceptionDao(Pergunta.class);
		}
		return perguntaDao;
	}
	public RuntimeExceptionDao<Section, Integer> getSectionDao() {
		if (sectionDao == null) {
			sectionDao = getRuntimeExceptionDao(Section.class);
		}
		return sectionDao;
	}
	public RuntimeExceptionDao<FormatoResposta, Integer> getFormatoRespostaDao() {
		if (formatoRespostaDao == null) {
			formatoRespostaDao = getRuntimeExceptionDao(FormatoResposta.class);
		}
		return formatoRespostaDao;
	}
	public RuntimeExceptionDao<OpcaoResposta, Integer> getOpcaoRespostaDao() {
		if (opcaoRespostaDao == null) {
			opcaoRespostaDao = getRuntimeExceptionDao(OpcaoResposta.class);
		}
		return opcaoRespostaDao;
	}
	public RuntimeExceptionDao<Resposta, Integer> getRespostaDao() {
		if (respostaDao == null) {
			respostaDao = getRuntimeExceptionDao(Resposta.class);
		}
		return respostaDao;
	}

	public RuntimeExceptionDao<FormularioAplicado, Integer> getFormularioAplicadoDao() {
		if (formularioAplicadoDao == null) {
			formularioAplicadoDao = getRuntimeExceptionDao(FormularioAplicado.class);
		}
		return formularioAplicadoDao;
	}
	/**
	 * Close the database connections and clear some of the cached DAOs.
	 */
	@Override
	public void close() {
		// The superclass closes the connection first, then the listed caches are reset so the next
		// getter call builds a new DAO instead of reusing one from the closed connection.
		super.close();
		registroVisitaDao = null;
		rotaClienteDao = null;
		statusTrackerDao = null;
		documentoDao = null;
		tokenDao = null;
		userDao = null;
		corridaDao = null;
		messageDao = null;
		pessoaDao = null;
		despesasMotivoDao = null;
		extratosDao = null;
		receitasDao = null;
		sectionDao = null;
		formatoRespostaDao = null;
	}

}
