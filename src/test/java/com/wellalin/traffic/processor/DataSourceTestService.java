package com.wellalin.traffic.processor;

import bias.app.Application;
import bias.app.BIAS;
import bias.app.contman.ContentTopic;
import bias.security.Realm;
import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.HumanActivityClock_WesternWorld;
import com.wellalin.traffic.filters.NoVehicleClassification;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsFileControlDB;
import com.wellalin.traffic.ps.PsQuality;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.ps.PsVehicleTalliesDB;
import com.wellalin.traffic.ps.QueryStringResource;
import com.wellalin.traffic.ps.StandardPsQuality;
import com.wellalin.traffic.ps.StandardPsSite;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.traffic.queries.UDVCQuery;

import java.io.File;
import java.util.Properties;

/**
 * The service as a data source reaches it, built for tests behind the licence: init() is never
 * called, so there is no product licence and no module. It gives a configuration whose data loader
 * root, QC and cache folders are under the test's folder, the decoder registry as afterInit fills
 * it (every registered decoder, as a licence that lists no file formats allows), a classifier
 * that leaves vehicles unclassified and the western world work pattern. With openStores() it also
 * gives the application over the framework's databases and the station, file, tally and quality
 * stores, set up the way PsFactory sets them up (query strings first, then init with the service).
 * It hands out the data loader that a test starts, and sends mail as the service does.
 */
public class DataSourceTestService extends WimnetServiceImpl
{
	private final Configuration conf;
	private final TrafficServerLicense license;
	private final CompatibilityModeOptions compatibility;
	private final FileReadersQuery readers;
	private final UDVCQuery classifiers;
	private final ApplicationCustomizationFactory customizations;
	private Application application;
	private int propertiesTopic, dataSourcesTopic;
	private PsFactory ps;
	private TrafficServerSecurityBroker broker;
	private final _SendEmail sendMail = new _SendEmail(this);
	/** the data loader that the service hands out, where a test started one */
	DataLoader loader;

	/**
	 * Nothing here needs a database; the application and the stores wait for openStores.
	 */
	public DataSourceTestService(final File dir)
	{
		final SpatialType st = SpatialType.valueOf("normal");
		// an unlicensed service: no product licence, so no module and no organisation id
		license = new TrafficServerLicense(this, null)
		{
			@Override
			public String getCompanyId()
			{
				return null;
			}
		};
		final DataSourceTestService svc = this;
		// Built after license, because its program options are constructed with it.
		conf = new Configuration()
		{
			{
				// the program options stream of a new service holds no item
				items = new Properties();
			}

			private final Configuration_ProgramOptions options = new Configuration_ProgramOptions(this, license, null, null, 0)
			{
				@Override
				public File getDataloaderRoot()
				{
					return new File(dir, "processor");
				}
			};

			@Override
			public Configuration_ProgramOptions getProgramOptions()
			{
				return options;
			}

			@Override
			public int getConfigurationStreamId()
			{
				// Read on every call, so the topic ids that openStores creates show through.
				// Before openStores, both ids are 0.
				return propertiesTopic;
			}

			@Override
			public int getDataloaderStreamId()
			{
				return dataSourcesTopic;
			}

			@Override
			public SpatialType getSpatialType()
			{
				return st;
			}

			@Override
			public File getQCDailyReportDir()
			{
				return new File(dir, "qcdaily");
			}

			@Override
			public File getQCMonthlyReportDir()
			{
				return new File(dir, "qcmonthly");
			}

			@Override
			public String getReportCacheDir()
			{
				// Ends with a separator, as getVariableDataDir does.
				return new File(dir, "cache").getAbsolutePath() + File.separator;
			}

			@Override
			public String getVariableDataDir()
			{
				return dir.getAbsolutePath() + File.separator;
			}
		};
		// Reads BIAS.getConfiguration(), so BIAS must be initialised before this service is built.
		compatibility = new CompatibilityModeOptions(BIAS.getConfiguration(), st, license);
		readers = new FileReadersQuery()
		{
			@Override
			public TrafficFileDecoderInfo getLicensed(String decoderId)
			{
				// Answered from the registry alone, whatever decoders the licence lists.
				return doQuery(decoderId);
			}
		};
		try
		{
			// Fills the registry that getLicensed answers from.
			readers.afterInit();
		}
		catch (Exception ex)
		{
			// only lists the decoders that did not load; every other one stays registered
		}
		classifiers = new UDVCQuery()
		{
			/** a new classifier each time, as the query makes them: a process tree joins its own */
			@Override
			public VehicleClassifier getClassifier(String nameOrGCID)
			{
				return new NoVehicleClassification();
			}
		};
		// the work pattern the factory gives when no customization driver names one
		final HumanActivityClock clock = new HumanActivityClock_WesternWorld();
		// Needs conf, so it comes after it.
		clock.init(conf.getDefaultLatLong());
		customizations = new ApplicationCustomizationFactory()
		{
			@Override
			public HumanActivityClock getHumanActivityClock()
			{
				return clock;
			}
		};
		// A static setting: the service built or opened last is the one the web helper hands out.
		// openStores sets it again.
		WimnetWebHelper.setWimnetService(svc);
	}

	/**
	 * Opens the application and the stores over the databases that the framework's settings name.
	 */
	public void openStores() throws Exception
	{
		// Must come first, because createTopic and the realm both go through this application.
		application = new Application("dstest");
		// the content topics that the configuration keeps the program's settings and data sources in
		propertiesTopic = createTopic("internalproperties");
		dataSourcesTopic = createTopic("datasources");
		QueryStringResource.init(compatibility, conf);
		final StandardPsSite site = new StandardPsSite();
		site.init(this);
		final PsFileControlDB files = new PsFileControlDB();
		files.init(this);
		final PsVehicleTalliesDB tallies = new PsVehicleTalliesDB();
		tallies.init(this);
		final StandardPsQuality quality = new StandardPsQuality();
		quality.init(this);
		// Built after every store's init. getRealm reads the application on each call.
		ps = new PsFactory()
		{
			@Override
			public Realm getRealm()
			{
				return application.getRealm();
			}

			@Override
			public PsSite getPsSite()
			{
				return site;
			}

			@Override
			public PsFileControl getPsFileControl()
			{
				return files;
			}

			@Override
			public PsVehicleTallies getPsVehicleTallies()
			{
				return tallies;
			}

			@Override
			public PsQuality getPsQuality()
			{
				return quality;
			}
		};
		broker = new TrafficServerSecurityBroker(this);
		WimnetWebHelper.setWimnetService(this);
	}

	private int createTopic(String name) throws Exception
	{
		ContentTopic topic = new ContentTopic();
		topic.setName(name);
		topic.setType("cnt");
		return application.getServices().getContentManagementService().createTopic(topic);
	}

	@Override
	public User getAdminUser()
	{
		// Before openStores the application is null. The resulting NullPointerException is caught
		// and rethrown as IllegalStateException.
		try
		{
			return application.getRealm().getElementManager().getAdminUser();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public Application getApplication()
	{
		return application;
	}

	@Override
	public Configuration getConfiguration()
	{
		return conf;
	}

	@Override
	public TrafficServerLicense getLicense()
	{
		return license;
	}

	@Override
	public CompatibilityModeOptions getCompatibility()
	{
		return compatibility;
	}

	@Override
	public FileReadersQuery getFileReaders()
	{
		return readers;
	}

	@Override
	public UDVCQuery getUDVCQuery()
	{
		return classifiers;
	}

	@Override
	public ApplicationCustomizationFactory getApplicationCustomizationFactory()
	{
		return customizations;
	}

	@Override
	public PsFactory getPs()
	{
		// getPs, getApplication and getSecurityBroker return null until openStores has run.
		return ps;
	}

	@Override
	public TrafficServerSecurityBroker getSecurityBroker()
	{
		return broker;
	}

	@Override
	public DataLoader getDataloader()
	{
		// Null until a test sets loader.
		return loader;
	}

	@Override
	public _SendEmail getSendMail()
	{
		return sendMail;
	}
}
