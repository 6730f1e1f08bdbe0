/*
 * Runs the reactor service, either from the command line through main or under Commons Daemon
 * through init, start, stop and destroy. prepare parses the options into instance fields, checks
 * that the project path is a directory or an API archive, and builds the reactor. start then reads
 * those fields to equip the shadow reactor, begin reactoring and optionally schedule a periodic
 * ThreadDumpReporter. stop disposes the reactor, resets the fields and the scheduler, and may set
 * the shared static stopped flag. prepare must succeed before start, or start finds no reactor and
 * throws. All log and console texts come from the messages table, which is decoded once when the
 * class loads.
 */
package cn.fenverel.phone.reactor.daemon;

import cn.fenverel.phone.project.impl.ProjectArchiver;
import cn.fenverel.phone.reactor.Reactor;
import cn.fenverel.phone.reactor.exception.ReactorAbandonedException;
import cn.fenverel.phone.reactor.exception.ReactorInitException;
import cn.fenverel.phone.reactor.exception.StopReactoringExeption;
import cn.fenverel.phone.reactor.impl.DefaultReactor;
import cn.fenverel.phone.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重构代理的后台服务主程序。
 */
public class ReactorEntry implements Daemon{
	/** 日志。 */
	private static final Logger logger = LoggerFactory.getLogger(ReactorEntry.class);
	
	/** 重构代理。 */
	private Reactor reactor;
	
	/** 项目路径 */
	private String projectPath;
	
	/** 起始端口 */
	private int startPort;
	
	/** 重构端口 */
	private int reactoringPort;
	
	/** 预览目标 */
	private boolean preview;
	
	/** 影子端口 */
	private int shadowPort;
	
	/** 线程调度器 */
	private ScheduledExecutorService scheduler = null;
	
	/**	停止服务时，若 DefaultReactor 的计数不为零则置位的标志。*/
	public static boolean stopped = false;
	
	/** 解码后的文本。 */
	private static final String[] messages;
	
	static {
		// Encoded source texts, one slot per messages index, so the table has 58 entries covering
		// indexes 0 to 57.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		messages = new String[encoded.length];
		// Decoding runs once in the static initializer, so messages is filled before main, init or
		// any option parsing can use it.
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index]);
		}
	}
	
	/**
	 * 按位置循环异或解码文本。
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with period five by character position, so the character at position
			// 7 uses 7 % 5 = 2 and key 92. Because XOR undoes itself, running this same routine on
			// decoded text gives back the encoded form.
			switch (index % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 92;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 39;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded texts share one String object.
		return new String(chars).intern();
	}
	
	/**
	 * 后台服务的命令行入口。
	 */
	public static void main(String[] args) {
        // The command-line path mirrors the daemon path: configure logging, prepare, then start.
        // If start throws, its stack trace is printed and main returns without calling
        // System.exit.
        logger.debug(messages[21]);
        System.out.println(messages[24]);
        
        configureLogging();
        
        ReactorEntry entry = new ReactorEntry();
        if (entry.prepare(args)) {
            try {
                entry.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println(messages[22]);
            logger.error(messages[23]);
            try {
                // On a failed prepare, stop releases any reactor created so far and resets the
                // fields before the process exits with status 1.
                entry.stop();
                entry.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(1);
        }
    }
	
	/**
	 * Declares five long-only options (the short name is passed as ""), four that take a value and
	 * one flag. It returns false after printing usage on a parse error, on the help option, or
	 * when the required option is absent.
	 */
	private boolean parseOptions(String[] args) {
		Options options = new Options();
        options.addOption("", messages[45], true, messages[50]);
        options.addOption("", messages[43], true, messages[41]);
        options.addOption("", messages[47], true, messages[39]);
        options.addOption("", messages[44], true, messages[35]);
        options.addOption("", messages[52], false, messages[34]);
        
        CommandLineParser parser = new PosixParser();
        CommandLine commandLine;
        
        try {
            commandLine = parser.parse(options, args);
            
            // Leftover non-option arguments are rethrown as an UnrecognizedOptionException so that
            // the same catch block prints usage and fails.
            if (commandLine.getArgs().length > 0) {
                throw new UnrecognizedOptionException(messages[53] + Arrays.asList(args));
            }
        } catch (ParseException e) {
            printUsage(options, messages[48] + Arrays.asList(args));
            return false;
        }
        
        // Help is checked before the required option, so asking for help never reports the missing
        // option as an error.
        boolean hasHelp = commandLine.hasOption(messages[36]);
        
        if (hasHelp) {
            printUsage(options, null);
            return false;
        }
        
        boolean hasRequiredOption = commandLine.hasOption(messages[38]);
        
        if (!hasRequiredOption) {
            printUsage(options, messages[42]);
            return false;
        }
        
        // -1 means no start port; start() then calls beginReactoring() without a port. For
        // example, "8080" is kept, while "65535", "1" and "abc" all end as -1.
        startPort = -1;
        boolean hasStartPort = commandLine.hasOption(messages[49]);
        if (hasStartPort) {
            try {
                startPort = Integer.valueOf(commandLine.getOptionValue(messages[51]));
                // 只接受 2 到 65534 之间的端口，否则视为未指定
                if (startPort <= 1 || startPort >= 65535) {
                    startPort = -1;
                }
            } catch (NumberFormatException e) {
                startPort = -1;
            }
        }
        
        // -1 lets start() ask the reactor for its own shadow port. Note that the accepted upper
        // bound here is one lower than for the start port.
        shadowPort = -1;
        boolean hasShadowPort = commandLine.hasOption(messages[46]);
        if (hasShadowPort) {
            try {
                shadowPort = Integer.valueOf(commandLine.getOptionValue(messages[40]));
                // 只接受 2 到 65533 之间的端口，否则视为未指定
                if (shadowPort <= 1 || shadowPort >= 65534) {
                    shadowPort = -1;
                }
            } catch (NumberFormatException e) {
                shadowPort = -1;
            }
        }
        
        projectPath = null;
        // When the option is absent this stays null, and validateProject then fails quietly,
        // without calling stop.
        projectPath = commandLine.getOptionValue(messages[54]);
        
        preview = false;
        boolean hasPreview = commandLine.hasOption(messages[55]);
        if (hasPreview) {
        	try {
        		// Only a value equal to "true", ignoring case, turns preview on; any other value,
        		// or no value, leaves it false.
        		preview = Boolean.valueOf(commandLine.getOptionValue(messages[37]));
        	} catch (NumberFormatException e) {
        		preview = false;
        	}
        }
        
        return true;
	}
	
	 /**
     * 查验重构代理的服务项目
     * 
     * @return 是否成功通过检验
     */
    private boolean validateProject() {
        boolean success;
        // A directory is accepted as it is; any other path must be recognised by ProjectArchiver
        // as an API archive file.
        if (StringUtils.isNotBlank(projectPath)) {
            boolean isDirectory = FileUtils.isDirectory(projectPath);
            if (isDirectory) {
                success = true;
            } else {
                success = ProjectArchiver.isApiArchiveFile(new File(projectPath));
            }
        } else {
            return false;
        }
        
        if (!success) {
            System.err.println(messages[57]);
            logger.error(messages[56]);
            try {
                // Calling stop here clears the parsed ports and path so that none of them survive
                // a failed validation.
                stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * 创建重构代理
     * 
     * @return 是否成功创建
     */
    private boolean createReactor() {
    	try {
    		// Any earlier reactor is disposed first, so preparing again does not keep the old
    		// instance alive.
    		if (reactor != null) {
                reactor.dispose();
                reactor = null;
            }
            if (StringUtils.isNotBlank(projectPath)) {
                reactor = DefaultReactor.initReactor(projectPath, preview);
                // reactoringPort is read here and later only printed by start when no explicit
                // start port was given.
                reactoringPort = reactor.getReactoringPort();
            }
        } catch (StopReactoringExeption e) {
            e.printStackTrace();
        } catch (ReactorAbandonedException e) {
            e.printStackTrace();
        } catch (ReactorInitException e) {
            e.printStackTrace();
        }
        
        return reactor != null;
    }

    /**
     * The steps run in order and each one runs only when every step before it succeeded, so a
     * reactor is built only for a validated project.
     */
    private boolean prepare(String[] args) {
    	boolean success = parseOptions(args);
        if (success) {
            success &= validateProject();
        }
        if (success) {
            success &= createReactor();
        }
        
        return success;
    }
    
    /**
     * 初始化后台服务。
     * 
     * @param daemonContext 后台服务上下文
     */
	@Override
	public void init(DaemonContext daemonContext) {
        // Commons Daemon calls this before start, and passes the arguments in through the context.
        // On failure the JVM exits with status 1 instead of returning to the daemon.
        logger.debug(messages[30]);
        System.out.println(messages[29]);

        configureLogging();
        
        boolean success = prepare(daemonContext.getArguments());
        if (!success) {
            System.err.println(messages[31]);
            logger.error(messages[28]);
            System.exit(1);
        }
    }

	/**
     * 启动重构代理后台服务。
     */
    @Override
	public void start() throws Exception {
        String mode = preview ? messages[9] : messages[7];
        logger.debug(messages[5]);
        System.out.println(messages[8]);
        
        logger.debug(messages[0] + mode);
        System.out.println(messages[1] + mode);
        
        if (reactor != null) {
        	// The port given to equipShadowReactor may not be the one it uses, so its return value
        	// replaces the field and is the port that gets logged.
        	if (shadowPort == -1) {
        		shadowPort = reactor.getShadowReactoringPort();
        	}
        	shadowPort = reactor.equipShadowReactor(shadowPort);
        	logger.debug(messages[11] + shadowPort);
        	System.out.println(messages[12] + shadowPort);
        	
        	// An explicit start port goes to beginReactoring(int); otherwise the reactor picks its
        	// own port.
        	if (startPort == -1) {
        		reactor.beginReactoring();
        		logger.debug(messages[4] + reactoringPort);
        		System.out.println(messages[13] + reactoringPort);
        	} else {
        		reactor.beginReactoring(startPort);
        		logger.debug(messages[2] + startPort);
        		System.out.println(messages[3] + startPort);
        	}
            
            // Scheduling starts only once reactoring has begun.
            startScheduler();
            
        } else {
            System.err.println(messages[10]);
            // With no reactor, start fails; main catches this and prints the stack trace.
            throw new Exception(messages[6]);
        }
    }
    
	/**
     * 开启预定程序调度。
     */
    private void startScheduler() {
    	// Periodic reporting is opt-in through a system property that is read on each call.
    	if (!isPeriodicEnabled()) {
    		return;
    	}
    	
    	System.err.println(messages[33]);
    	logger.debug(messages[32]);
    	
    	// Any earlier executor is shut down first, so a repeated start does not leave two
    	// reporters running.
    	stopScheduler();
    	scheduler = Executors.newSingleThreadScheduledExecutor();
    	// The first report runs at once and then repeats every getPeriodSeconds() seconds.
    	// scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException.
    	scheduler.scheduleAtFixedRate(new ThreadDumpReporter(this), 0L, getPeriodSeconds(), TimeUnit.SECONDS);
    }
    
    /**
     * 停止预定程序调度。
     */
    private void stopScheduler() {
    	try {
			if (scheduler != null) {
				scheduler.shutdown();
				// shutdownNow also tries to interrupt a report that is running and drops any
				// queued run.
				scheduler.shutdownNow();
				scheduler = null;
			}
		} catch (Exception e) {
			// 关闭失败时忽略
		}
    }
    
    /**
     * 是否启动周期调度程序。
     * 
     * @return 周期调度开启标志
     */
    private boolean isPeriodicEnabled() {
        String enabled = System.getProperty(messages[18], messages[17]);
        // parseBoolean yields true only for "true", ignoring case, so any other property value
        // disables scheduling.
        return Boolean.parseBoolean(enabled);
    }
    
    /**
     * 获取周期调度程序的调度间隔时间。
     * 
     * @return 调度间隔秒数
     */
    private long getPeriodSeconds() {
        String period = System.getProperty(messages[19], messages[20]);
        
        // 30 applies only when the property value does not parse as a long; for example "abc"
        // gives 30 and "60" gives 60.
        long seconds = 30;
        try {
            seconds = Long.parseLong(period);
        } catch (NumberFormatException e) {
            // 解析失败时使用默认间隔
        }
        return seconds;
    }
    
    /**
     * 停止重构代理后台服务。
     */
	@Override
	public void stop() {
        logger.debug(messages[15]);
        System.out.println(messages[16]);
        
        // A null reactor is skipped, so stop can run after a partial prepare or more than once.
        if (reactor != null) {
        	reactor.dispose();
        	reactor = null;
        }
        projectPath = null;
        reactoringPort = -1;
        startPort = -1;
        shadowPort = -1;
        
        stopScheduler();
        // stopped is static and is set to true at most once, and only while DefaultReactor.counter
        // is non-zero. Nothing here sets it back to false.
        if (!stopped && (DefaultReactor.counter != 0)) {
        	stopped = !stopped;
        }
    }

	/**
     * 回收重构代理后台服务资源。
     */
	@Override
	public void destroy() {
        // Only logs; all resources are released in stop.
        logger.debug(messages[26]);
        System.out.println(messages[25]);
    }
	
	/**
	 * 输出程序使用指南。
	 * 
	 * @param options 重构代理配置项
	 * @param errorMessage 错误信息
	 */
	private static void printUsage(Options options, String errorMessage) {
        // With a null or blank message only the help text is printed, using messages[27] as the
        // command-line syntax.
        if (!StringUtils.isBlank(errorMessage)) {
        	logger.error(errorMessage);
        	System.err.println(errorMessage);
        }
        
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp(messages[27], options);
    }
	
	/**
     * 配置日志
     */
    private static void configureLogging() {
        // The relative name resolves against the working directory. If the file is missing, the
        // logging configuration is left unchanged and no watcher is started.
        File file = new File(messages[14]);
        if (!file.exists()) {
            return;
        }
        
        String path = file.getAbsolutePath();
        
        /*
         * NOTE: 监视日志配置文件，间隔15毫秒检查是否更新，如果更新则重新加载日志配置信息。
         */
        DOMConfigurator.configureAndWatch(path, 15L);
    }
    
    /**
     * Gives classes in the same package access to this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }
}
