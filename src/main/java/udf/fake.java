/*
 * A Hive aggregate that counts, per group, how many times a playstart row is directly followed in
 * time order by a 60play row less than 60 seconds later. A gap of 60 seconds or more resets the
 * count to zero. iterate stores each row as "time<TAB>type", and terminatePartial and merge pass
 * these lists between stages and concatenate them. terminate then sorts the list and scans
 * adjacent pairs through getQuot.
 */
package udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.io.IntWritable;

public class fake extends UDAF {
	public static class Evaluator implements UDAFEvaluator {
		private int mSum;
		private boolean mEmpty;
		/**
		 * Holds every collected row, including rows merged from partial results, until terminate
		 * scans it.
		 */
		private ArrayList<String> dateList; 
		private ArrayList<Integer> sumList; 

		public Evaluator() {
			super();
			init();
		}

		public void init() {
			mSum = 0;
			mEmpty = true;
			dateList= new ArrayList<String>();
			sumList= new ArrayList<Integer>();
		}
		
		/**
		 * iterate every line
		 * @param time
		 * @param playType
		 * @return
		 */
		public boolean iterate(String time, String playType) {
			if (time != null && playType != null) {
				// The timestamp goes first so that sorting the whole string orders rows by time.
				dateList.add(time + "\t" + playType) ;
				mEmpty = false;
			}
			return true;
		}

		public ArrayList<String> terminatePartial() {
			return dateList;
		}

		@SuppressWarnings("unchecked")
		public boolean merge(ArrayList<String> o) {
			if (o != null ) {
				if (o.size() > 0) {
					for(int i = 0 ; i<o.size();i++){
						dateList.add(o.get(i)) ;
					}
				}
				mEmpty = false;
			}
			return true;
		}

		/**
		 * calc diff the every 2 data whether less than 60
		 * @return
		 * @throws ParseException 
		 */
		public IntWritable terminate() throws ParseException {
			// This is a plain string sort; with "yyyy-MM-dd HH:mm:ss" text order matches time
			// order, and for equal times 60play sorts before playstart because '6' precedes 'p'.
			Collections.sort(dateList);
			for(int i = 0 ; i<dateList.size();i++){
				if(i!=0){
					fake f = new fake();
					long quot = f.getQuot(dateList.get(i-1), dateList.get(i));
					if(quot == 1){
						String date1 = dateList.get(i-1).split("\t")[0];
						String date2 = dateList.get(i).split("\t")[0];
						SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date begin=dfs.parse(date1);
						Date end = dfs.parse(date2);
						long between=(end.getTime()-begin.getTime())/1000;//除以1000是为了转换成秒
						// A later pair that qualifies starts counting again from 1, so the result
						// reflects only the pairs after the last slow one.
						if(between>=60){
							mSum = 0 ;
						}else{
							mSum = mSum + 1 ;
						}
					}else{
						// Any adjacent pair other than playstart followed by 60play is skipped.
						// An empty or one-row group returns 0.
					}
				}
			}
			return new IntWritable(mSum);
		}
	}

	/**
	 * Returns 1 only when entry1's type is playstart and entry2's is 60play, and 0 for every other
	 * pair, including unknown types.
	 */
	public long getQuot(String entry1, String entry2) {
		long quot = 0;
		// A row with no tab makes index [1] throw; the exception is printed and the pair counts as
		// 0.
		try {
			if("playstart".equals(entry1.split("\t")[1]) && "playstart".equals(entry2.split("\t")[1])){
				quot = 0 ;
			}else if("60play".equals(entry1.split("\t")[1]) && "playstart".equals(entry2.split("\t")[1])){
				quot = 0 ;
			}else if("60play".equals(entry1.split("\t")[1]) && "60play".equals(entry2.split("\t")[1])){
				quot = 0 ;
			}else if("playstart".equals(entry1.split("\t")[1]) && "60play".equals(entry2.split("\t")[1])){
				quot = 1 ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quot;
	}

	/**
	 * Runs the same scan on fixed sample rows. After sorting, the qualifying pairs are
	 * 14:00:06→14:01:05 and 14:01:11→14:02:10, 59 seconds each, so it prints 59 twice and then
	 * "check:2".
	 */
	public static void main(String args[]) throws ParseException {
		int mSum = 0 ;
		List<String> dateList= new ArrayList<String>(); 
		dateList.add("2013-11-11 14:00:01"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:00:02"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:00:03"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:00:04"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:00:05"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:00:06"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:01:05"+ "\t" + "60play");
		dateList.add("2013-11-11 14:01:11"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:02:10"+ "\t" + "60play");
		dateList.add("2013-11-11 14:00:06"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:01:05"+ "\t" + "60play");
		dateList.add("2013-11-11 14:01:11"+ "\t" + "playstart");
		dateList.add("2013-11-11 14:02:10"+ "\t" + "60play");
		Collections.sort(dateList);
		for(int i = 0 ; i<dateList.size();i++){
			if(i!=0){
				fake f = new fake();
				long quot = f.getQuot(dateList.get(i-1), dateList.get(i));
				if(quot == 1){
					String date1 = dateList.get(i-1).split("\t")[0];
					String date2 = dateList.get(i).split("\t")[0];
					SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date begin=dfs.parse(date1);
					Date end = dfs.parse(date2);
					long between=(end.getTime()-begin.getTime())/1000;//除以1000是为了转换成秒
					System.out.println(between);
					if(between>=60){
						mSum = 0 ;
					}else{
						mSum = mSum + 1 ;
					}
				}
			}
		}
		System.out.println("check:" + mSum);
	}
}
